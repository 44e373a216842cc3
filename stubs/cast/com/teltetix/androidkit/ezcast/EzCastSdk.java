// Stands in for the cast SDK: its entry point.
package com.teltetix.androidkit.ezcast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The last one made is the shared one. This stand-in needs neither the key nor the secret.
 */
public class EzCastSdk {

    public interface InitializationListener {
        void onInitialized(EzCastSdk ezCastSdk);

        void onInitializationFailed(Exception e);
    }

    private static EzCastSdk sharedSdk = null;

    private final DeviceFinder deviceFinder = new DeviceFinder();
    private boolean initialized = false;

    public EzCastSdk(Context context, String apiKey, String apiSecret) {
        sharedSdk = this;
    }

    public static EzCastSdk getSharedSdk() {
        return sharedSdk;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The listener hears onInitialized on the main thread. The options are not used here.
     */
    public void init(final InitializationListener listener, Object options) {
        initialized = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized(EzCastSdk.this);
            }
        });
    }

    public DeviceFinder getDeviceFinder() {
        return deviceFinder;
    }
}
