/*
 * Exercises PrimateLauncherActivity and the classes around it under Robolectric. Each test writes
 * a one-entry zip as the expansion file, launches the game with its path in XapkPath, and checks
 * the log lines that the game, billing, Unity and SDK layers record, read back through logged.
 * Billing tests drive Marketplace from the Unity side and answer Play's purchase screen with
 * callOnActivityResult. Adapter tests call BFGLibAdapter's static methods and check which log tag
 * saw each call.
 */
package com.privator.primate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.bigfishgames.bfglib.NSNotificationCenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The billing service's bind action. Declaring it unbindable makes bindService return false,
     * so setup fails with code 3.
     */
    private static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    private Application app;
    private File xapk;
    private ActivityController<PrimateLauncherActivity> game;

    /**
     * Matches whole messages exactly under one tag. DownloaderTest shares it through a static
     * import.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unity messages are checked in their logged form Target.Method(message), such as
     * Store.OnPriceReceived($4.99).
     */
    private static boolean unitySent(String message) {
        return logged("Unity", "UnitySendMessage " + message);
    }

    @Before
    public void startGame() throws Exception {
        app = RuntimeEnvironment.getApplication();
        xapk = new File(app.getCacheDir(), "main.obb");
        // One empty entry is enough for ApkReader to log "with 1 entries" at launch.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(xapk))) {
            zip.putNextEntry(new ZipEntry("data/level1"));
        }
        StartApp.startDevice();
    }

    private PrimateLauncherActivity launch() throws InterruptedException {
        game = Robolectric.buildActivity(PrimateLauncherActivity.class,
                new Intent(app, PrimateLauncherActivity.class).putExtra("XapkPath", xapk.getPath())).setup();
        return (PrimateLauncherActivity) StartApp.settle(game.get());
    }

    @Test
    public void startSetsUpGameAndLifecycleReachesSdks() throws Exception {
        PrimateLauncherActivity activity = launch();
        // Both package paths report the expansion zip rather than the installed package.
        assertEquals(xapk.getPath(), activity.getPackageCodePath());
        assertEquals(xapk.getPath(), activity.getPackageResourcePath());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(logged("ApkReader", "Opened " + xapk.getPath() + " with 1 entries"));
        assertTrue(logged("bfgManager", "activityCreated PrimateLauncherActivity"));
        assertTrue(logged("PopUtils", "xiaozemaliya PrimateLauncherActivity"));
        assertTrue(logged("MobileAppTracker", "trackInstall"));
        // isBillingSupported with version 3 and inapp shows that IabHelper.startSetup reached the
        // billing service.
        assertTrue(logged("PlayStoreBilling", "isBillingSupported 3 inapp"));
        // Walking the rest of the lifecycle checks that pause, resume and destroy each reach the
        // SDKs, and that destroy unbinds at least one service connection.
        game.pause().resume().stop().destroy();
        assertTrue(logged("PopUtils", "hideWindow PrimateLauncherActivity"));
        assertTrue(logged("bfgManager", "pause PrimateLauncherActivity"));
        assertTrue(logged("bfgManager", "resume PrimateLauncherActivity"));
        assertTrue(logged("bfgManager", "destroy"));
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void apkThatCannotBeOpenedIsLogged() {
        ApkReader.open("/no/such.apk");
        // ApkReader.open logs and returns rather than throwing, and the message starts with the
        // path and then the IOException.
        assertTrue(ShadowLog.getLogsForTag("ApkReader").get(0).msg.startsWith("Cannot open /no/such.apk"));
    }

    @Test
    public void billingSetupSendsNoOwnedPurchaseWhenUnpaid() throws Exception {
        launch();
        // Callback names are set after launch, and no OnPurchaseStateChange message goes out for a
        // game that hasn't been paid for.
        Marketplace.setCallbackNames("Store");
        assertTrue(logged("PrimateMarketplace", "In-app billing setup success"));
        assertTrue(ShadowLog.getLogsForTag("Unity").stream().noneMatch(item -> item.msg.contains("OnPurchaseStateChange")));
    }

    @Test
    public void failedBillingSetupQueriesNothingAndCallsFail() throws Exception {
        // With binding refused, startSetup reports code 3 at once, and the later inventory query
        // finds a null service and fails with code 3 too.
        shadowOf(app).declareActionUnbindable(BILLING_BIND);
        launch();
        assertTrue(logged("PrimateMarketplace",
                "Problem setting up In-app Billing: IabResult: Billing service unavailable on device. (response 3)"));
        assertFalse(logged("PrimateMarketplace", "In-app billing setup success"));
        Marketplace.setCallbackNames("Store");
        Marketplace.requestPrice("full_game");
        // A purchase without a connected service fails at once and reaches Unity as ERROR.
        Marketplace.initiatePurchaseRequest("full_game");
        StartApp.settle(game.get());
        assertTrue(logged("PrimateMarketplace",
                "Query inventory failed: IabResult: Billing service unavailable on device. (response 3)"));
        assertTrue(unitySent("Store.OnRequestPurchaseResponse(ERROR)"));
    }

    @Test
    public void cancelledPurchaseScreenSendsCanceled() throws Exception {
        Activity activity = launch();
        Marketplace.setCallbackNames("Store");
        Marketplace.initiatePurchaseRequest("full_game");
        // After settle, the purchase screen's result arrives as cancelled and Unity receives
        // CANCELED.
        StartApp.settle(activity);
        assertTrue(unitySent("Store.OnRequestPurchaseResponse(CANCELED)"));
    }

    @Test
    public void purchaseErrorsSendErrorAndOtherResultsReachSuper() throws Exception {
        Activity activity = launch();
        Marketplace.setCallbackNames("Store");
        // This signature doesn't verify against the test key, so the helper reports -1003.
        Intent signed = new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"full_game\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
        Marketplace.initiatePurchaseRequest("full_game");
        // Request code 1 is the one the purchase flow here is matched on, so the helper takes
        // these results.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, signed);
        assertTrue(logged("PrimateMarketplace", "Purchase response received: IabResult: Signature verification failed. (response -1003)"));
        Marketplace.initiatePurchaseRequest("full_game");
        // RESPONSE_CODE 6 with RESULT_OK is passed through as the failure code, and both failures
        // reach Unity as ERROR.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
        assertEquals(2, ShadowLog.getLogsForTag("Unity").stream()
                .filter(item -> item.msg.equals("UnitySendMessage Store.OnRequestPurchaseResponse(ERROR)")).count());
        // Code 7 matches no purchase flow, so handleActivityResult returns false and the activity
        // hands the result to the Unity layer.
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, null);
        assertTrue(logged("Unity", "onActivityResult 7"));
    }

    @Test
    public void priceRequestSendsStorePrice() throws Exception {
        Activity activity = launch();
        Marketplace.setCallbackNames("Store");
        // An unknown sku has no details, so only a log line results, while full_game sends its
        // store price string.
        Marketplace.requestPrice("no_such_sku");
        Marketplace.requestPrice("full_game");
        StartApp.settle(activity);
        assertTrue(logged("PrimateMarketplace", "No details for sku no_such_sku"));
        assertTrue(unitySent("Store.OnPriceReceived($4.99)"));
    }

    @Test
    public void messagesWaitForTargetObjectThenGoInOrder() {
        // Built without a target, so the first two messages wait and the Unity log stays empty
        // until setTargetObject flushes them ahead of Third.
        UnityMessageQueue queue = new UnityMessageQueue();
        queue.sendMessage("First", "1");
        queue.sendMessage("Second", "2");
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        queue.setTargetObject("Store");
        queue.sendMessage("Third", "3");
        assertEquals(3, ShadowLog.getLogsForTag("Unity").size());
        assertEquals("UnitySendMessage Store.First(1)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertEquals("UnitySendMessage Store.Third(3)", ShadowLog.getLogsForTag("Unity").get(2).msg);
    }

    @Test
    public void adapterCallsReachPublisherSdk() throws Exception {
        launch();
        // The adapter calls come from a thread other than the main one. Idling the main looper
        // then runs the work they posted, and the logs show it ran on the main thread.
        Thread gameThread = new Thread(new Runnable() {
            public void run() {
                BFGLibAdapter.showAds();
                BFGLibAdapter.hideAds();
                BFGLibAdapter.rateGameImmediately();
            }
        });
        gameThread.start();
        gameThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("bfgManager", "startAds 2 on main thread true"));
        assertTrue(logged("bfgManager", "stopAds on main thread true"));
        assertTrue(logged("bfgRating", "mainMenuRateApp"));
        // These are checked without idling the looper, so their log lines are written before the
        // calls return.
        BFGLibAdapter.ratingOpportunity();
        BFGLibAdapter.displayNewsletter();
        assertFalse(BFGLibAdapter.getNewsletterSent());
        BFGLibAdapter.showMoreGames();
        BFGLibAdapter.showPrivacy();
        BFGLibAdapter.showSupport();
        BFGLibAdapter.showTerms();
        assertTrue(logged("bfgRating", "userDidSignificantEvent true"));
        assertTrue(logged("bfgSplash", "displayNewsletter PrimateLauncherActivity"));
        for (String shown : new String[] { "showMoreGames", "showPrivacy", "showSupport", "showTerms" }) {
            assertTrue(logged("bfgManager", shown));
        }
    }

    @Test
    public void adapterLogCallsReachGameReporting() {
        BFGLibAdapter.logIAPBuyButtonTapped();
        BFGLibAdapter.logIAPRestoreButtonTapped();
        BFGLibAdapter.logIAPCloseButtonTapped();
        BFGLibAdapter.logMainMenuShown();
        BFGLibAdapter.logOptionsShown();
        BFGLibAdapter.logPurchaseMainMenuShown();
        BFGLibAdapter.logPurchasePayWallShown("full_game");
        BFGLibAdapter.logPurchaseSuccessful("full_game");
        BFGLibAdapter.logRateMainMenuCanceled();
        BFGLibAdapter.logTellAFriendTapped();
        // Buy, restore and close reach the reporting calls as button codes 0, 1 and 3, in call
        // order.
        String[] reports = { "logIAPButtonTapped 0", "logIAPButtonTapped 1", "logIAPButtonTapped 3", "logMainMenuShown",
                "logOptionsShown", "logPurchaseMainMenuShown", "logPurchasePayWallShown full_game",
                "logPurchaseSuccessful full_game", "logRateMainMenuCanceled", "logTellAFriendTapped" };
        for (int i = 0; i < reports.length; i++) {
            assertEquals(reports[i], ShadowLog.getLogsForTag("bfgGameReporting").get(i).msg);
        }
    }

    @Test
    public void revenueIsTrackedAsUnlockOnlyOnceTrackingExists() throws Exception {
        // Clearing the static tracker makes the first report fail with a log line. After launch
        // the tracker is set again and the revenue is tracked as an unlock of 4.99.
        BFGLibAdapter.mobileAppTracker = null;
        BFGLibAdapter.reportRevenue(4.99);
        assertTrue(logged("BFGLibAdapter", "Report revenue failed: Mobile app tracker not initialized yet"));
        launch();
        BFGLibAdapter.reportRevenue(4.99);
        assertTrue(logged("MobileAppTracker", "trackAction unlock 4.99"));
    }

    @Test
    public void mainMenuNotificationSendsExitToTitle() throws Exception {
        launch();
        BFGLibAdapter.setCallbackName("Game");
        // Posting the main menu notification sends ExitToTitleIfPossible, with an empty message,
        // to the callback object named Game.
        NSNotificationCenter.defaultCenter().postNotification("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU");
        assertTrue(unitySent("Game.ExitToTitleIfPossible()"));
    }

    @Test
    public void staticResourcesGiveStringsAndVersion() throws Exception {
        launch();
        assertEquals("Pause", StaticResources.getString("text_button_pause"));
        // An unknown key returns an empty string and logs the missing key rather than throwing.
        assertEquals("", StaticResources.getString("no_such_key"));
        assertTrue(logged("PrimateRes", "Resources does not contain string with key no_such_key"));
        assertEquals("1.0", StaticResources.getVersionName());
        assertEquals(1, StaticResources.getVersionCode());
    }
}
