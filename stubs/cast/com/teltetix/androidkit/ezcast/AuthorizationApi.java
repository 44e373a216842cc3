// Stands in for the cast SDK: asks a receiver for leave to display.
package com.teltetix.androidkit.ezcast;

import android.os.Handler;
import android.os.Looper;

/**
 * A connected api is granted every request; one that is not connected is denied. The listener
 * hears the answer on the main thread, unless the requests still pending are cancelled.
 */
public class AuthorizationApi {

    public interface AuthorizationListener {

        enum DeniedReason {
            NOT_CONNECTED
        }

        void authorizationIsGranted(AuthorizationApi authorizationApi, int total, int position);

        void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AuthorizationListener listener;
    private boolean connected = false;

    AuthorizationApi(AuthorizationListener listener) {
        this.listener = listener;
    }

    public void connect() {
        connected = true;
    }

    public void requestToDisplay(final int total, final int position) {
        final boolean granted = connected;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (granted) {
                    listener.authorizationIsGranted(AuthorizationApi.this, total, position);
                } else {
                    listener.authorizationIsDenied(AuthorizationApi.this, AuthorizationListener.DeniedReason.NOT_CONNECTED);
                }
            }
        });
    }

    public void cancelPendingRequest() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void disconnect() {
        connected = false;
    }
}
