// Stands in for the cast SDK: builds a device's AuthorizationApi.
package com.teltetix.androidkit.ezcast;

public class AuthorizationApiBuilder {
    private final DeviceInfo device;
    AuthorizationApi.AuthorizationListener listener;

    public AuthorizationApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        this.device = device;
    }

    public AuthorizationApiBuilder setAuthorizationListener(AuthorizationApi.AuthorizationListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The device's own api, or null when the device needs no authorization.
     */
    public AuthorizationApi build() {
        return device.a(this);
    }
}
