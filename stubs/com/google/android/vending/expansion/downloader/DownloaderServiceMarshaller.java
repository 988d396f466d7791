/*
 * Replacement for the downloader library's service proxy, written from its callers: each
 * IDownloaderService call goes to the service as a Message.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    public static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    public static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger messenger) {
        return new IDownloaderService() {
            private void send(int what, int arg1, Object obj) {
                try {
                    // Arguments ride in arg1 and obj. The library's proxy puts the flags and the
                    // client messenger into the message's Bundle.
                    messenger.send(Message.obtain(null, what, arg1, 0, obj));
                } catch (RemoteException e) {
                    Log.e("DownloaderServiceMarshaller", "Service gone: " + e);
                }
            }

            @Override
            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }
}
