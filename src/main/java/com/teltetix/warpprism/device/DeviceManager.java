/*
 * Keeps the process-wide list of discovered cast devices, the selected device, and the listeners
 * told whenever the list changes. init creates and initializes the EzCast SDK if none is shared
 * yet; on success it notifies listeners and then starts discovery on the main thread. init also
 * registers a connectivity receiver that either restarts discovery or empties the list. Discovery
 * callbacks add, update or remove DeviceEntry records keyed by name and vendor. Each change sends
 * listeners a fresh list from getDevices, with the NoneDevice placeholder first.
 */
package com.teltetix.warpprism.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.ezchannel.R;
import com.teltetix.warpprism.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceManager {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile DeviceManager instance = null;

    /**
     * Holds listeners in registration order without duplicates; each notification walks them in
     * that order.
     */
    private List<DeviceManagerListener> listeners = new ArrayList<>();
    /**
     * Keys here are unique, because onDeviceAdded adds an entry only when containsKey finds no
     * match. Every stored entry has a non-null address, because entries are only added or replaced
     * with a device that reports one.
     */
    private List<DeviceEntry> deviceEntries = new CopyOnWriteArrayList<>();

    /**
     * Held by reference and not cleared when entries are removed, so it can name a device that is
     * no longer listed. The adapter matches it by key.
     */
    private DeviceInfo selectedDevice = null;

    public static DeviceManager getInstance() {
        if (instance == null) {
            synchronized (DeviceManager.class) {
                if (instance == null) {
                    instance = new DeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only stores the reference; no listener is notified of a selection change.
     */
    public void setSelectedDevice(DeviceInfo device) {
        if (device != selectedDevice) {
            selectedDevice = device;
        }
    }

    public DeviceInfo getSelectedDevice() {
        return selectedDevice;
    }

    public void addListener(DeviceManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DeviceManagerListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Builds a new list on each call: the NoneDevice singleton at index 0, then devices in the
     * order their entries were added. With two discovered devices the result therefore has three
     * items.
     */
    public List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        devices.add(NoneDevice.getInstance());
        for (int pos = 0; pos < deviceEntries.size(); pos++) {
            devices.add(deviceEntries.get(pos).getDevice());
        }
        return devices;
    }

    private DeviceManager() {
    }

    /**
     * Skips SDK creation while EzCastSdk reports a shared instance, and skips receiver
     * registration once a receiver exists, so repeated calls do not register a second receiver.
     * The receiver is registered on the application context, so it is not tied to the lifetime of
     * the passed context.
     */
    public void init(final Context context) {
        if (EzCastSdk.getSharedSdk() == null) {
            String apiKey = context.getResources().getString(R.string.ezsdk_api_key);
            String apiSecret = context.getResources().getString(R.string.ezsdk_api_secret);
            final Context appContext = context.getApplicationContext();
            EzCastSdk sdk = new EzCastSdk(appContext, apiKey, apiSecret);
            if (!sdk.isInitialized()) {
                sdk.init(new EzCastSdk.InitializationListener() {
                    @Override
                    public void onInitialized(EzCastSdk ezCastSdk) {
                        Log.d("EzSdkDeviceManager", "EzCastSdk is initialized");
                        for (int pos = 0; pos < listeners.size(); pos++) {
                            listeners.get(pos).onInitialized(DeviceManager.this);
                        }
                        // startSearch is posted to the main looper so discovery starts on the main
                        // thread, whatever thread delivers this callback. The listener calls above
                        // run directly on the callback's thread.
                        Handler mainHandler = new Handler(appContext.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                startSearch();
                            }
                        });
                    }

                    @Override
                    public void onInitializationFailed(Exception e) {
                        Log.d("EzSdkDeviceManager", "EzCastSdk is failed to initialized with error: "+e.getMessage());
                        for (int pos = 0; pos < listeners.size(); pos++) {
                            listeners.get(pos).onInitializationFailed(DeviceManager.this, e);
                        }
                    }
                }, null);
            }
        }
        if (networkReceiver == null) {
            Context applicationContext = context.getApplicationContext();
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any connectivity change empties the list and tells listeners. When a network
                    // is present, restartSearch also stops and restarts discovery so that devices
                    // are found again.
                    if (NetworkUtils.isNetworkAvailable(context)) {
                        restartSearch();
                    } else {
                        deviceEntries.clear();
                        notifyListeners();
                    }
                }
            };
            applicationContext.registerReceiver(networkReceiver,  new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Matches by key, so any DeviceInfo with the same name and vendor removes the entry.
     * Listeners are notified only if an entry was removed.
     */
    public void removeDevice(DeviceInfo device) {
        if (device != null) {
            String key = deviceKey(device);
            DeviceEntry entry = findEntry(key);
            if (entry != null) {
                deviceEntries.remove(entry);
                notifyListeners();
            }
        }
    }

    /**
     * Clears and notifies before restarting, so listeners see only the NoneDevice placeholder
     * until discovery reports devices again. Stop and search run under the finder's monitor, the
     * same lock startSearch takes.
     */
    private void restartSearch() {
        deviceEntries.clear();
        notifyListeners();
        DeviceFinder deviceFinder = EzCastSdk.getSharedSdk().getDeviceFinder();
        synchronized (deviceFinder) {
            deviceFinder.stop();
            deviceFinder.search();
        }
    }

    private boolean containsKey(String key) {
        boolean found = false;
        for (int pos = 0; pos < deviceEntries.size(); pos++) {
            if (deviceEntries.get(pos).getKey().equals(key)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private void removeEntry(String key) {
        DeviceEntry entry = null;
        for (int pos = 0; pos < deviceEntries.size(); pos++) {
            if (deviceEntries.get(pos).getKey().equals(key)) {
                entry = deviceEntries.get(pos);
                break;
            }
        }
        if (entry != null) {
            deviceEntries.remove(entry);
        }
    }

    private DeviceEntry findEntry(String key) {
        DeviceEntry entry = null;
        for (int pos = 0; pos < deviceEntries.size(); pos++) {
            if (deviceEntries.get(pos).getKey().equals(key)) {
                entry = deviceEntries.get(pos);
                break;
            }
        }
        return entry;
    }

    private BroadcastReceiver networkReceiver;

    /**
     * AirPlay devices whose "rmodel" parameter is exactly "EZAir1,1" return true and are never
     * added to the list. Any other device, or one without that parameter, returns false.
     */
    private boolean isEzAirReceiver(DeviceInfo device) {
        if (device instanceof AirPlayDeviceInfo) {
            String keyRModel = "rmodel";
            String rmodel = ((AirPlayDeviceInfo)device).getParameter(keyRModel);
            if (rmodel != null && rmodel.contentEquals("EZAir1,1")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers one discovery listener and starts a search. Each call adds another listener to the
     * finder, while restartSearch only stops and searches again without adding one.
     */
    private void startSearch() {
        DeviceFinder deviceFinder = EzCastSdk.getSharedSdk().getDeviceFinder();
        synchronized (deviceFinder) {
            deviceFinder.addListener(new DeviceFinder.Listener() {
                @Override
                public void onDeviceAdded(DeviceFinder deviceFinder, DeviceInfo device) {
                    if (device != null) {
                        Log.d("EzSdkDeviceManager", "onDeviceAdded - "+device.getName() + " ip: " + device.getIpAddress());
                        if (!isEzAirReceiver(device)) {

                            boolean needUpdate = false;

                            String key = deviceKey(device);
                            // A new key is stored only together with an address; a device first
                            // reported without one is ignored until a later report carries it.
                            if (!containsKey(key) && device.getIpAddress() != null && !device.getIpAddress().equals("")) {
                                Log.d("EzSdkDeviceManager", "onDeviceAdded - " + device.getName() + "_" + device.getVendor() + "_" + device.getIpAddress());

                                deviceEntries.add(new DeviceEntry(key, device));
                                needUpdate = true;
                            } else {
                                // Reached for a known key, and also for a new key without an
                                // address, in which case findEntry returns null and nothing
                                // changes.
                                DeviceEntry entry = findEntry(key);
                                // A known key counts as a change only when a reported address
                                // differs from the stored one.
                                if (entry != null && device.getIpAddress() != null && !entry.getDevice().getIpAddress().equals(device.getIpAddress())) {
                                    // The entry keeps its key and its position but now holds the
                                    // newer DeviceInfo, so getDevices returns the new object in
                                    // the same slot.
                                    entry.setDevice(device);
                                    needUpdate = true;
                                }
                            }
                            // Repeated reports with an unchanged address leave needUpdate false,
                            // so listeners hear nothing.
                            if (needUpdate) {
                                notifyListeners();
                            }
                        }
                    } else {
                        Log.e("EzSdkDeviceManager", "null device!");
                    }
                }

                @Override
                public void onDeviceRemoved(DeviceFinder deviceFinder, DeviceInfo device) {
                    if (device != null) {
                        Log.d("EzSdkDeviceManager", "onDeviceRemoved - "+device.getName() + " ip: " + device.getIpAddress());
                        // Removal matches by key, so a report for any device with the same name
                        // and vendor drops the stored entry, whatever its address.
                        String key = deviceKey(device);
                        if (containsKey(key)) {
                            Log.d("EzSdkDeviceManager", "onDeviceRemoved - " + device.getName() + "_" + device.getVendor() + "_" + device.getIpAddress());
                            removeEntry(key);
                            notifyListeners();
                        }
                    }
                }
            });
            Log.d("EzSdkDeviceManager", "perform device search!");
            deviceFinder.search();
        }
    }

    /**
     * Pairs the key computed when the device was first seen with the latest DeviceInfo reported
     * for it.
     */
    private class DeviceEntry {
        String key;
        DeviceInfo device;
        public DeviceEntry(String key, DeviceInfo device) {
            this.key = key;
            this.device = device;
        }
        public String getKey() {
            return key;
        }
        public DeviceInfo getDevice() {
            return device;
        }

        public void setDevice(DeviceInfo device) {
            this.device = device;
        }
    }

    /**
     * Joins name and vendor with an underscore; a null part becomes the text "null". Example: name
     * "Den" and vendor "V" give "Den_V". Two devices with the same name and vendor share one key
     * and so one entry.
     */
    public String deviceKey(DeviceInfo device) {
        return device.getName()+"_"+device.getVendor();
    }

    private void notifyListeners() {
        for (int pos = 0; pos < listeners.size(); pos++) {
            listeners.get(pos).onDevicesChanged(getDevices());
        }
    }
}
