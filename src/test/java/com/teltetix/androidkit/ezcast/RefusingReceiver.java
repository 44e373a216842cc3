/*
 * Test receiver whose authorization step never reports back, for checking how the app treats a
 * receiver that refuses to display.
 */
package com.teltetix.androidkit.ezcast;

import java.net.InetAddress;
import java.util.HashMap;

/** A receiver that refuses to display: its authorization never connects, so each request is denied. */
public class RefusingReceiver extends ReceiverDeviceInfo {
    public RefusingReceiver() {
        // Uses the loopback address and an empty parameter map; only the type and name strings set
        // it apart.
        super("airplay", "Refusing", InetAddress.getLoopbackAddress(), new HashMap<String, String>());
    }

    @Override
    protected AuthorizationApi a(AuthorizationApiBuilder builder) {
        // connect() does nothing, so the builder's listener is never called and the request is
        // never answered.
        return new AuthorizationApi(builder.listener) {
            @Override
            public void connect() {
            }
        };
    }
}
