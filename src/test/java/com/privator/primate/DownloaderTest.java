/*
 * Drives PrimateDownloaderActivity under Robolectric after StartApp.startDevice. With a main
 * expansion file of exactly the xapk_size resource length it launches PrimateLauncherActivity with
 * the file path and the level extra. Otherwise the download screen stays, and the tests feed it
 * progress and state callbacks directly, click its buttons, and check labels, panel visibility and
 * DownloaderService log lines. The last test fires the service's retry alarm to show the service
 * restarts only while the file is missing.
 */
package com.privator.primate;

import static com.privator.primate.GameTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private Application app;

    @Before
    public void startDevice() {
        app = RuntimeEnvironment.getApplication();
        StartApp.startDevice();
    }

    private PrimateDownloaderActivity start() {
        // The launcher intent carries level 3, which assertGameStarted expects to find forwarded
        // to the game.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtra("level", "3");
        return Robolectric.buildActivity(PrimateDownloaderActivity.class, launcher).setup().get();
    }

    private PrimateDownloaderActivity launch() throws InterruptedException {
        // Goes through StartApp.settle before the test reads the screen. start alone is used where
        // the activity finishes during setup.
        return (PrimateDownloaderActivity) StartApp.settle(start());
    }

    private File placeExpansionFile(long size) throws Exception {
        // The name main.1.<package>.obb is the downloader library's main expansion file name for
        // version code 1, resolved to the path the library checks.
        File file = new File(Helpers.generateSaveFileName(app, "main.1." + app.getPackageName() + ".obb"));
        file.getParentFile().mkdirs();
        try (RandomAccessFile data = new RandomAccessFile(file, "rw")) {
            // The content is left as zeros, because these tests depend only on the file's length.
            data.setLength(size);
        }
        return file;
    }

    private long xapkSize() {
        // Looked up by name at run time, as are the views and strings below. For example,
        // placeExpansionFile(xapkSize() - 1) gives a file one byte short.
        return app.getResources().getInteger(app.getResources().getIdentifier("xapk_size", "integer", app.getPackageName()));
    }

    private String text(PrimateDownloaderActivity screen, String id) {
        return ((TextView) view(screen, id)).getText().toString();
    }

    private View view(PrimateDownloaderActivity screen, String id) {
        return screen.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName()));
    }

    private String string(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    private void assertGameStarted(PrimateDownloaderActivity screen, File xapk) {
        // getNextStartedActivity consumes the recorded intent, so each test can check the game
        // launch only once.
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(PrimateLauncherActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(xapk.getPath(), game.getStringExtra("XapkPath"));
        assertEquals("3", game.getStringExtra("level"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void expansionFilePresentStartsGameWithXapkPath() throws Exception {
        File xapk = placeExpansionFile(xapkSize());
        assertGameStarted(start(), xapk);
    }

    @Test
    public void expansionFileOfWrongSizeIsKeptAndStartsNothing() throws Exception {
        // A file one byte short doesn't count as present: nothing starts, the screen stays, and
        // the file keeps its length.
        File xapk = placeExpansionFile(xapkSize() - 1);
        PrimateDownloaderActivity screen = launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertEquals(xapkSize() - 1, xapk.length());
    }

    @Test
    public void expansionFileAbsentShowsLicenceRefusal() throws Exception {
        PrimateDownloaderActivity screen = launch();
        // With no file, the activity registers with the service, whose state here ends as
        // state_failed_unlicensed. The dashboard then hides and the pause button offers Resume.
        assertTrue(logged("DownloaderService", "Client registered"));
        assertEquals(string("state_failed_unlicensed"), text(screen, "statusText"));
        assertEquals(View.GONE, view(screen, "downloaderDashboard").getVisibility());
        assertEquals("Resume", text(screen, "pauseButton"));
    }

    @Test
    public void progressIsShown() throws Exception {
        PrimateDownloaderActivity screen = launch();
        // Total 4 MB (4194304 bytes), 1 MB done, 90,000 ms left, speed 512, shown as 25%, 01:30
        // and "512.00 KB/s". The bar counts bytes divided by 256: 4194304 / 256 = 16384 max and
        // 1048576 / 256 = 4096 progress.
        screen.onDownloadProgress(new DownloadProgressInfo(4 << 20, 1 << 20, 90_000, 512f));
        assertEquals("512.00 KB/s", text(screen, "progressAverageSpeed"));
        assertEquals("Time remaining: 01:30", text(screen, "progressTimeRemaining"));
        assertEquals("25%", text(screen, "progressAsPercentage"));
        assertEquals("1.00MB / 4.00MB", text(screen, "progressAsFraction"));
        ProgressBar bar = (ProgressBar) view(screen, "progressBar");
        assertEquals(4096, bar.getProgress());
        assertEquals(16384, bar.getMax());
    }

    @Test
    public void stateSetsPanelsAndPauseLabel() throws Exception {
        PrimateDownloaderActivity screen = launch();
        // State 8 shows state_paused_wifi_disabled with the cellular approval panel and Resume,
        // while state 4 shows the dashboard and Pause.
        screen.onDownloadStateChanged(8);
        assertEquals(string("state_paused_wifi_disabled"), text(screen, "statusText"));
        assertEquals(View.VISIBLE, view(screen, "approveCellular").getVisibility());
        assertEquals(View.GONE, view(screen, "downloaderDashboard").getVisibility());
        assertEquals("Resume", text(screen, "pauseButton"));
        screen.onDownloadStateChanged(4);
        assertEquals(View.GONE, view(screen, "approveCellular").getVisibility());
        assertEquals(View.VISIBLE, view(screen, "downloaderDashboard").getVisibility());
        assertEquals("Pause", text(screen, "pauseButton"));
    }

    @Test
    public void completedStateStartsGame() throws Exception {
        PrimateDownloaderActivity screen = launch();
        // State 5 starts the game with the expected expansion path even though no file was placed.
        screen.onDownloadStateChanged(5);
        assertGameStarted(screen, new File(Helpers.generateSaveFileName(app, "main.1." + app.getPackageName() + ".obb")));
    }

    @Test
    public void pauseButtonPausesAndContinuesService() throws Exception {
        PrimateDownloaderActivity screen = launch();
        screen.onDownloadStateChanged(4);
        // The label flips at once on click, but the service request and the resulting status only
        // appear after settle.
        view(screen, "pauseButton").performClick();
        assertEquals("Resume", text(screen, "pauseButton"));
        StartApp.settle(screen);
        assertTrue(logged("DownloaderService", "Pause requested"));
        assertEquals(string("state_paused_by_request"), text(screen, "statusText"));
        view(screen, "pauseButton").performClick();
        assertEquals("Pause", text(screen, "pauseButton"));
        StartApp.settle(screen);
        assertTrue(logged("DownloaderService", "Continue requested"));
        // Continuing leads back to state_failed_unlicensed, the same state as a fresh launch
        // without a file.
        assertEquals(string("state_failed_unlicensed"), text(screen, "statusText"));
    }

    @Test
    public void cellularPanelResumesOverCellularAndOpensWifiSettings() throws Exception {
        PrimateDownloaderActivity screen = launch();
        screen.onDownloadStateChanged(8);
        // Approving cellular hides the panel, sets download flags to 1 and continues the download.
        view(screen, "resumeOverCellular").performClick();
        assertEquals(View.GONE, view(screen, "approveCellular").getVisibility());
        StartApp.settle(screen);
        assertTrue(logged("DownloaderService", "Download flags set to 1"));
        assertTrue(logged("DownloaderService", "Continue requested"));
        view(screen, "wifiSettingsButton").performClick();
        // The Wi-Fi button opens the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void retryAlarmRestartsDownloadOnlyWhileFileIsMissing() throws Exception {
        launch();
        // launch leaves the service's retry alarm scheduled. Its PendingIntent is kept and sent
        // twice, once before the file exists and once after.
        PendingIntent alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation;
        alarm.send();
        // Idling the main looper delivers the broadcast to PrimateDownloadAlarmReceiver, which
        // decides whether to start the service.
        shadowOf(app.getMainLooper()).idle();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(PrimateDownloaderService.class.getName(), restart.getComponent().getClassName());
        placeExpansionFile(xapkSize());
        alarm.send();
        shadowOf(app.getMainLooper()).idle();
        // With a full-size file in place, startDownloadServiceIfRequired starts nothing, so no
        // further service start is recorded.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
