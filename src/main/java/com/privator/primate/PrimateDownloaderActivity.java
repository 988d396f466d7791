/*
 * Checks on start whether the expansion file of the expected size for the app's version code is
 * already in place. If it is, the activity finishes and starts PrimateLauncherActivity with that
 * file's path. Otherwise it starts PrimateDownloaderService through the downloader library, shows
 * a progress layout and binds a client stub, so the service reports state and progress back
 * through the IDownloaderClient callbacks. The stub is connected in onResume and disconnected in
 * onStop, and onServiceConnected gives the service the stub's messenger. When the service reports
 * state 5, the stub is dropped and control passes to the launcher.
 */
package com.privator.primate;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.muzhiwan.embed.sdk.PopUtils;
import com.muzhiwan.embed.utils.SDKUtils;

import java.lang.reflect.Method;

public class PrimateDownloaderActivity extends Activity implements IDownloaderClient{
    private static final String TAG = "PrimateDownloader";
    private ProgressBar mPB;

    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;

    private View mDashboard;
    private View mCellMessage;

    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Mirrors what the pause button currently offers: it is flipped by the button itself and reset
     * by every state change that reaches the end of onDownloadStateChanged.
     */
    private boolean mStatePaused;
    /**
     * Last state shown in the status text. It starts at 0, so a first reported state of 0 leaves
     * the text as the layout set it.
     */
    private int mState;
    /**
     * Null until onServiceConnected wraps the service's messenger in a proxy.
     */
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;

    private static final String EXP_PATH = "/Android/obb/";
    /**
     * Extra name that PrimateLauncherActivity reads with the same string to pick its code and
     * resource paths.
     */
    private static final String XAPK_PATH_KEY = "XapkPath";

    /**
     * Go ahead and call startDownloadServiceIfRequired immediately, which may do
     * nothing
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PopUtils.xiaozemaliya(this);
        SDKUtils.setUnCaughtHandler(this);
        //Need to grab the current instance of Resources if we expect to use the Helpers results.
        Helpers.mResources = getResources();
        //Also need to get the package name.
        Helpers.mRuntimePackage = this.getApplicationContext().getPackageName();
        Log.d(TAG, "Runtime pkg = " + Helpers.mRuntimePackage);
        // Helpers.mResources must already be set here, because the delivered check reads the
        // xapk_size integer through it.
        if (!getExpansionFilesDelivered()) {
            // startDownloadIfRequired also returns true after an exception, so the download UI is
            // built in that case too.
            if(startDownloadIfRequired())
                initializeDownloadUI();
            else {
                //We should't ever get here, just a catch-all.
               Log.e(TAG, "Expansion files not delivered, but download not required?");
            }
        } else {
            //No need to show progress.  lanuch the game.
            launchUnityActivity();
        }
    }

    @Override
    public Resources getResources() {
        // Calls getBaseContext reflectively on the runtime class and returns that context's
        // Resources. Any failure falls back to the Activity's own. onCreate stores this result in
        // Helpers.mResources.
        Resources dynamicResource = null;
        try {
            Method method = getClass()
                .getMethod("getBaseContext");
            Context context = (Context)method.invoke(this);
            dynamicResource = context.getResources();
        } catch (Exception e) {
            e.printStackTrace();
            dynamicResource = super.getResources();
        }
        return dynamicResource;
    }

    protected void onPause(){
        super.onPause();
        PopUtils.hideWindow(this);
    }

    private String getExpansionFilePath(){
        // Stays 0 if the package lookup fails, so the file name is then built for version 0.
        int xVersion = 0;
        try{
            xVersion = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        // true asks for the main expansion file name; false, used further down, asks for the patch
        // file.
        String xfileName = Helpers.getExpansionAPKFileName(this, true, xVersion);
        // Turns the bare file name into a full path in the library's save location.
        return Helpers.generateSaveFileName(this, xfileName);
    }

    private boolean getExpansionFilesDelivered() {
        // The expected byte size comes from the xapk_size integer resource. The patch size is
        // passed as 0, so only the main file is ever checked from here. With xapk_size 0 the
        // result is true and the game launches without downloading.
        long xsize = Helpers.mResources.getInteger(Helpers.getRuntimeResourceIdentifier("xapk_size", "integer"));
        return getExpansionFilesDelivered(xsize, 0);
    }
    private boolean getExpansionFilesDelivered(long xsize, long psize) {
        int xVersion = 0;
        try {
            xVersion = this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        boolean result = true;
        // A size of 0 or less skips the check entirely, leaving result true.
        if(xsize > 0 ){
            String xfileName = Helpers.getExpansionAPKFileName(this, true, xVersion);
            Log.d(TAG, "Looking for XAPK, PATH=" + xfileName + " SIZE=" + xsize + " bytes");
            // The file counts as present only if it exists with the expected byte size.
            result &= Helpers.doesFileExist(this, xfileName, xsize, false);
            // Returns early, so a missing main file is reported without checking the patch.
            if(!result){
                Log.d(TAG, "... does not exist");
                return result;
            }
        }

        if(psize > 0) {
            String pfileName = Helpers.getExpansionAPKFileName(this, false, xVersion);
            result &= Helpers.doesFileExist(this, pfileName, psize, false);
        }
        if(result)
            Log.d(TAG, "... Exists!");
        return result;
    }
    private void initializeDownloadUI() {
        // The stub must exist before onResume, which reconnects it whenever it is non-null. The
        // one that startDownloadIfRequired bound is kept, so no binding is left behind.
        if (mDownloaderClientStub == null)
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PrimateDownloaderService.class);
        // The layout and every view below are resolved by name at run time against
        // Helpers.mRuntimePackage, so these names must exist in that package's resources.
        setContentView(Helpers.getRuntimeResourceIdentifier("main","layout"));
        mPB = findViewById(Helpers.getRuntimeResourceIdentifier("progressBar", "id"));
        mStatusText = findViewById(Helpers.getRuntimeResourceIdentifier("statusText", "id"));
        mProgressFraction = findViewById(Helpers.getRuntimeResourceIdentifier("progressAsFraction", "id"));
        mProgressPercent = findViewById(Helpers.getRuntimeResourceIdentifier("progressAsPercentage", "id"));
        mAverageSpeed = findViewById(Helpers.getRuntimeResourceIdentifier("progressAverageSpeed", "id"));
        mTimeRemaining = findViewById(Helpers.getRuntimeResourceIdentifier("progressTimeRemaining", "id"));
        mDashboard = findViewById(Helpers.getRuntimeResourceIdentifier("downloaderDashboard", "id"));
        mCellMessage = findViewById(Helpers.getRuntimeResourceIdentifier("approveCellular", "id"));
        mPauseButton = findViewById(Helpers.getRuntimeResourceIdentifier("pauseButton", "id"));
        mWiFiSettingsButton = findViewById(Helpers.getRuntimeResourceIdentifier("wifiSettingsButton", "id"));

        // Sends continue or pause depending on the current flag, then flips the label right away
        // instead of waiting for the service. The next state callback overwrites it either way.
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap before onServiceConnected has set mRemoteService does nothing.
                if (mRemoteService == null)
                    return;
                if (mStatePaused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Lets the download use mobile data, resumes it, and hides the prompt at once rather than
        // waiting for the next state change.
        Button resumeOnCell = findViewById(Helpers.getRuntimeResourceIdentifier("resumeOverCellular", "id"));
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        mRemoteService.requestContinueDownload();
                        mCellMessage.setVisibility(View.GONE);
                    }
                }
        );
    }

    /**
     *
     * This will launch the unity activity and pass in the xapk override
     *
     */
    private void launchUnityActivity(){
        Log.d(TAG, "Launching Unity Activity");
        // We need to launch the unity activity after unbinding and close our current activity.
        if(mDownloaderClientStub != null){
            // Unbinds from the service and clears the field, so the onStop that follows finish
            // skips the disconnect.
            mDownloaderClientStub.disconnect(this);
            mDownloaderClientStub = null;
        }
        // finish only schedules teardown, so getIntent and startActivity below still work in this
        // call.
        finish();
        try {
            final String UNITY_ACTIVITY_CLASS_NAME =
                    "com.privator.primate.PrimateLauncherActivity";
            // The launcher is found by name. If the class is missing, the stack trace is printed
            // and nothing is launched, while this activity is already finishing.
            Class<?> unityClass = Class.forName(UNITY_ACTIVITY_CLASS_NAME);
            Intent intent = new Intent(getApplicationContext(), unityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // Copies every extra this activity was started with, so the launcher sees the same
            // input plus the path.
            Bundle oldExtras = getIntent().getExtras();
            if (oldExtras != null) {
                intent.putExtras(oldExtras);
            }
            // The path is rebuilt from the version code, the same way the delivered check built
            // the file name.
            intent.putExtra(XAPK_PATH_KEY, getExpansionFilePath());
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * paused true shows the resume text and false shows the pause text. The label and mStatePaused
     * are always changed together.
     */
    private void setButtonPausedState(boolean paused){
        mStatePaused = paused;
        int stringResourceID = paused ? Helpers.getRuntimeResourceIdentifier("text_button_resume", "string") :
                Helpers.getRuntimeResourceIdentifier("text_button_pause", "string");
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Only touches the status text when the state really changes, so repeated reports of one state
     * cost nothing.
     */
    private  void setState(int newState){
         if(mState != newState) {
             mState = newState;
             mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
         }

    }

    /**
     * DownloaderClientStub
     * interface methods
     */

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(Helpers.getRuntimeResourceIdentifier("kilobytes_per_second", "string"),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(Helpers.getRuntimeResourceIdentifier("time_remaining", "string"),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Both values are shifted right by 8 (divided by 256) so byte counts fit ProgressBar's int
        // range. For example, a 3,221,225,472-byte total becomes 12,582,912. The ratio between
        // progress and max is kept.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Multiplies before dividing to keep whole percents: 150 of 600 gives 15000 / 600 = 25%. A
        // total of 0 makes this long division throw ArithmeticException.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 / progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress, progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.d(TAG, "Download state changed, new state = " + newState);
        setState(newState);
        // Defaults that each case below may override. paused and indeterminate must be assigned in
        // every branch that falls through to the view updates.
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Each state sets dashboard, cellular-message, pause and indeterminate flags. Unlisted
        // states fall to default: paused and indeterminate.
        switch (newState) {
            case STATE_IDLE:
                // The service is listening, so it's safe to start
                // making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;
            // States 2 and 3 get the same treatment as idle: running with an indeterminate bar.
            case 2:
            case 3:
                paused = false;
                indeterminate = true;
                break;
            // The only case that shows a determinate bar while not paused.
            case 4:
                showDashboard = true;
                paused = false;
                indeterminate = false;
                break;
            // The only cases that show the cellular prompt; they swap it for the dashboard and
            // mark the download paused.
            case 8:
            case 9:
                showDashboard = false;
                showCellMessage = true;
                paused = true;
                indeterminate = false;
                break;
            // These states hide the dashboard and leave the button in its paused state.
            case STATE_FAILED_UNLICENSED:
            case 14:
            case 16:
            case 17:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                break;
            case STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;
            case 10:
            case 12:
                paused = true;
                indeterminate = false;
                break;
            // Returns before the view updates, because the activity is finishing and the stub has
            // been disconnected.
            case 5:
                // We're done here, we can get on with starting the game.
                // The state will not change after this.
                launchUnityActivity();
                return;
            default:
                paused = true;
                indeterminate = true;
        }

        // Visibility is written only when it differs, both here and for the cellular message
        // below.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }

        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);

    }

    @Override
    protected void onResume() {
        // Reconnect the client stub when coming back to the foreground.
        if (null != mDownloaderClientStub) {
            Log.d(TAG, "Reconnecting to DownloaderClient");
            // Rebinds the stub created earlier, so state and progress callbacks resume after the
            // activity returns to the foreground.
            mDownloaderClientStub.connect(this);
        }
        super.onResume();
        PopUtils.showWindow(this);
    }

    @Override
    public void onServiceConnected(Messenger m) {
        Log.d(TAG, "Service connected");
        // Wraps the service's messenger. Sending back the stub's own messenger tells the service
        // where to deliver callbacks. This depends on mDownloaderClientStub being non-null, which
        // the connect call that led here ensures.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }


    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            Log.d(TAG, "Disconnecting from DownloaderClient");
            // Disconnects but keeps the reference, so onResume can reconnect the same stub.
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Called from DownloaderClientConnector, so initializeDownloadUI finds the stub already set
     * and does not create a second one.
     */
    public void setDownloaderClientStub(IStub clientStub){
        mDownloaderClientStub = clientStub;
    }

    /**
     * Starts the download service if the expansion file is missing and connects
     * this client to it.
     */
    protected boolean startDownloadIfRequired() {
        Log.d(TAG, "Starting google blob download if required");
        //The intent that launched this activity.
        try {
            Intent myIntent = this.getIntent();
            // Builds an intent that reopens this same activity, copying the original action and
            // categories. CLEAR_TOP brings back an existing instance instead of stacking a new
            // one. It is wrapped in a PendingIntent and handed to startDownloadServiceIfRequired.
            Intent launchIntent = new Intent(this, getClass());
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.setAction(myIntent.getAction());
            if (myIntent.getCategories() != null) {
                for (String category : myIntent.getCategories()) {
                    launchIntent.addCategory(category);
                }
            }

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, PrimateDownloaderService.class);
            // Any result other than NO_DOWNLOAD_REQUIRED is treated as a started download.
            if(startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                Log.d("PrimateDownloaderService", "Download starting, booting DownloaderClientConnector");
                //This will create the downloader service so that it can bind to us once onCreate() has completed.
                this.runOnUiThread(new DownloaderClientConnector(this, this, PrimateDownloaderService.class));
                return true;
            } else {
                return false;
            }
        }catch(Exception e) {
            Log.e(TAG, "Cannot find own package?!?");
            e.printStackTrace();
        }
        return true;
    }

    /**
     * This class will create the DownloaderClient for the provided IDownloaderClient instance.
     * Ususally, the client will be the root activity.  The service class should be a subclass of
     * DownloaderService.
     *
     * NOTE! You should only use this runable in th UI thread of an activity.
     */
    private class DownloaderClientConnector implements Runnable {
        private static final String TAG = "DownloaderClientConnector";
        IDownloaderClient mClient;
        Class<?> mServiceClass;
        Context mContext;

        public DownloaderClientConnector(Context context, IDownloaderClient client, Class<?> serviceClass) {
            mContext = context;
            mClient = client;
            mServiceClass = serviceClass;
        }

        @Override
        public void run() {
            Log.d(TAG, "Binding client to service");
            // The cast means the client must be a PrimateDownloaderActivity. The stub is stored on
            // the activity before connecting, so onResume and onStop can manage it later.
            IStub stub = DownloaderClientMarshaller.CreateStub(mClient, mServiceClass);
            ((PrimateDownloaderActivity)mClient).setDownloaderClientStub(stub);
            stub.connect(mContext);
        }
    }

}
