/*
 * Stand-in for the downloader library's service together with Google Play's licensing and download
 * servers, which can't be had here: its licence check always refuses, so nothing is downloaded.
 * It reports its state to the registered clients and sets a retry alarm for the app's receiver.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.util.ArrayList;
import java.util.List;

public abstract class DownloaderService extends Service implements IDownloaderService {
    public static final String EXTRA_PENDING_INTENT = "EPI";
    private static final String TAG = "DownloaderService";
    private static final long RETRY_MILLIS = 60 * 1000;

    private final List<Messenger> mClients = new ArrayList<Messenger>();
    private PendingIntent mPendingIntent;
    private int mState = IDownloaderClient.STATE_IDLE;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    requestPauseDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    requestContinueDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    setDownloadFlags(msg.arg1);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated((Messenger) msg.obj);
                    break;
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PENDING_INTENT)) {
            mPendingIntent = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
        }
        checkLicense();
        return START_NOT_STICKY;
    }

    /** Google Play's licence server is not here: the check is handed key and salt and refuses. */
    private void checkLicense() {
        Log.d(TAG, "Licence check with key " + getPublicKey() + " and " + getSALT().length
                + " salt bytes: refused");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        scheduleRetryAlarm();
    }

    private void scheduleRetryAlarm() {
        Intent intent = new Intent();
        intent.setClassName(this, getAlarmReceiverClassName());
        intent.putExtra(EXTRA_PENDING_INTENT, mPendingIntent);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) getSystemService(ALARM_SERVICE))
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RETRY_MILLIS, alarm);
        Log.d(TAG, "Retry alarm set for " + getAlarmReceiverClassName());
    }

    private void setState(int state) {
        mState = state;
        for (Messenger client : mClients) {
            report(client);
        }
    }

    private void report(Messenger client) {
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            Log.e(TAG, "Client gone: " + e);
        }
    }

    /**
     * No download runs, so pausing only changes the state reported to clients.
     */
    @Override
    public void requestPauseDownload() {
        Log.d(TAG, "Pause requested");
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    /**
     * With no server, continuing only reruns the refused check, which sets another retry alarm.
     */
    @Override
    public void requestContinueDownload() {
        Log.d(TAG, "Continue requested");
        checkLicense();
    }

    /**
     * The flags are only logged and ignored, unlike the library, which stores them; the current
     * state is resent to every client.
     */
    @Override
    public void setDownloadFlags(int flags) {
        Log.d(TAG, "Download flags set to " + flags);
        setState(mState);
    }

    /**
     * Clients pile up in a list and are never removed, unlike the library, which keeps one client;
     * each gets only a state message, never progress.
     */
    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        Log.d(TAG, "Client registered");
        if (!mClients.contains(clientMessenger)) {
            mClients.add(clientMessenger);
        }
        report(clientMessenger);
    }
}
