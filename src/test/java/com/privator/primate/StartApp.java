/*
 * Runs the app inside Robolectric as one JUnit test, playing the device's part. start() has
 * startDevice route the billing and download-service binds to in-process services, may copy an
 * expansion file into place, launches PrimateDownloaderActivity and then makes each requested game
 * call. After the launch and after each call, settle() drives started services, the main looper,
 * purchase requests and new activities, then prints the screen's views. startDevice must run
 * before settle, which uses the service controller that startDevice creates.
 */
package com.privator.primate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start, not a test: launches the app under Robolectric and does what a device does by itself.
 * -Dxapk=FILE first places FILE as the expansion file; -Dcalls="Class.method arg;..." makes the
 * game's calls into the app's static entry points once the game runs. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    static PlayStoreBillingService playStore;
    /**
     * Created once in startDevice. settle sends every start of the download service from the app
     * to this same controller, so binds and started commands reach one service instance.
     */
    static ServiceController<PrimateDownloaderService> downloadService;
    /**
     * The purchase request settle last cancelled. getLastIntentSenderRequest keeps returning it
     * later, and this check stops it from being cancelled twice.
     */
    private static ShadowActivity.IntentSenderRequest answered;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startDevice();
        if (System.getProperty("xapk") != null) {
            // Uses the main-file name for the installed versionCode, the name
            // startDownloadServiceIfRequired checks, so the copied file makes the app skip the
            // download; e.g. versionCode 7 of package p gives .../Android/obb/p/main.7.p.obb.
            File target = new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true,
                    app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode)));
            target.getParentFile().mkdirs();
            Files.copy(new File(System.getProperty("xapk")).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = settle(Robolectric.buildActivity(PrimateDownloaderActivity.class, launcher).setup().get());
        // With no calls property, the empty string splits into one blank entry, which is skipped;
        // e.g. "A.b x; C.d" gives "A.b x" and " C.d", trimmed before use.
        for (String call : System.getProperty("calls", "").split(";")) {
            if (!call.isBlank()) {
                callGame(call.trim());
                screen = settle(screen);
            }
        }
    }

    /** A device with the Play Store binds the app's download service and Play's billing service. */
    static void startDevice() {
        Application app = RuntimeEnvironment.getApplication();
        playStore = new PlayStoreBillingService(app);
        playStore.addProduct("full_game", "$4.99");
        // From here on, a bindService with this action and package connects to playStore in this
        // process, so the app's billing client receives the stub's binder itself.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), playStore);
        downloadService = Robolectric.buildService(PrimateDownloaderService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PrimateDownloaderService.class),
                new ComponentName(app, PrimateDownloaderService.class), downloadService.get().onBind(null));
    }

    /**
     * Runs what the app asked for (services, activities, posted work, background queries) until it
     * is quiet, answers Play's purchase screen as a user closing it, prints each screen and returns
     * the newest.
     */
    static Activity settle(Activity screen) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Ten rounds with a 30 ms pause each give background threads time to post results.
        // Anything arriving later waits for the next settle call.
        for (int round = 0; round < 10; round++) {
            Thread.sleep(30);
            // Robolectric records each bind as a start too; only the app's starts carry the PendingIntent
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                if (service.hasExtra(DownloaderService.EXTRA_PENDING_INTENT)) {
                    downloadService.withIntent(service).startCommand(0, round);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest purchase = shadowOf(screen).getLastIntentSenderRequest();
            if (purchase != null && purchase != answered) {
                System.out.println("Play purchase screen closed by the user");
                answered = purchase;
                // Cancelling with null data is what the activity sees when a user backs out:
                // RESULT_CANCELED for the request code it used.
                shadowOf(screen).callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
            }
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Only PrimateLauncherActivity is built and becomes the screen. The previous
                // screen is not finished, and other started activities are only printed.
                if (started.getComponent() != null && started.getComponent().getClassName().equals(PrimateLauncherActivity.class.getName())) {
                    screen = Robolectric.buildActivity(PrimateLauncherActivity.class, started).setup().get();
                } else {
                    System.out.println("Opened: " + started);
                }
            }
        }
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
        print(screen.findViewById(android.R.id.content), "  ");
        return screen;
    }

    /**
     * Prints depth-first, two more spaces per level; e.g. a visible ProgressBar with id bar at 30
     * of 100 prints "ProgressBar bar 30/100".
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ProgressBar) {
            line += " " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax();
        }
        System.out.println(line + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /** The game calling a static entry point, as Unity does: "Marketplace.requestPrice full_game". */
    private static void callGame(String call) throws Exception {
        // Splits on single spaces: the first word is Class.method within com.privator.primate and
        // the rest are arguments, so no argument can contain a space.
        String[] words = call.split(" ");
        String[] target = words[0].split("\\.");
        for (Method method : Class.forName("com.privator.primate." + target[0]).getMethods()) {
            // The first public method, inherited ones included, with that name and argument count
            // is used. Overloads with equal counts are not told apart.
            if (method.getName().equals(target[1]) && method.getParameterCount() == words.length - 1) {
                Object[] args = new Object[words.length - 1];
                for (int i = 0; i < args.length; i++) {
                    // Only double parameters are parsed; others get the String, so an int
                    // parameter or a non-static method makes invoke throw.
                    args[i] = method.getParameterTypes()[i] == double.class ? Double.valueOf(words[i + 1]) : words[i + 1];
                }
                System.out.println("Game calls " + call + " -> " + method.invoke(null, args));
                return;
            }
        }
        System.out.println("No entry point " + words[0] + " taking " + (words.length - 1) + " arguments");
    }
}
