/*
 * Callbacks DeviceManager uses to report the outcome of SDK initialization and each new device
 * list.
 */
package com.teltetix.warpprism.device;

import com.teltetix.androidkit.ezcast.DeviceInfo;

import java.util.List;

public interface DeviceManagerListener {
    void onInitialized(DeviceManager deviceManager);
    void onInitializationFailed(DeviceManager deviceManager, Exception e);
    void onDevicesChanged(List<DeviceInfo> devices);
}
