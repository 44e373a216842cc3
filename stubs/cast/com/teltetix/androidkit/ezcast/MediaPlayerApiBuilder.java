// Stands in for the cast SDK: builds a device's MediaPlayerApi.
package com.teltetix.androidkit.ezcast;

public class MediaPlayerApiBuilder {
    private final DeviceInfo device;
    MediaPlayerApi.MediaPlayerStateListener listener;

    public MediaPlayerApiBuilder(EzCastSdk sdk, DeviceInfo device) {
        this.device = device;
    }

    public MediaPlayerApiBuilder setMediaPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The device's own player, or null when the device plays no media.
     */
    public MediaPlayerApi build() {
        return device.a(this);
    }
}
