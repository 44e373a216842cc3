/*
 * Hears when playback connects to a DeviceInfo and when it disconnects from one.
 */
package com.teltetix.warpprism.player.listener;

import com.teltetix.androidkit.ezcast.DeviceInfo;

/**
 * Told when playback moves to a device or leaves it.
 */
public interface PlaybackListener {
    void onDeviceConnected(DeviceInfo device);

    void onDeviceDisconnected(DeviceInfo device);
}
