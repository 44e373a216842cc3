// Stands in for the cast SDK: finds the receivers named in the system property "ezcast.receivers".
package com.teltetix.androidkit.ezcast;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The property holds entries split by ';', each "kind:name@address", with parameters after '?' as
 * in a query ("airplay:Box@127.0.0.1?rmodel=Model1,1"). Kinds are ezcast, airplay, googlecast and
 * androidrx. search() reports each receiver not yet found, stop() forgets them all and reports
 * each as removed. Listeners hear of them on the main thread.
 */
public class DeviceFinder {

    public interface Listener {
        void onDeviceAdded(DeviceFinder deviceFinder, DeviceInfo device);

        void onDeviceRemoved(DeviceFinder deviceFinder, DeviceInfo device);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The receivers found, by their entry.
     */
    private final Map<String, DeviceInfo> found = new LinkedHashMap<>();

    DeviceFinder() {
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void search() {
        for (String entry : System.getProperty("ezcast.receivers", "").split(";")) {
            entry = entry.trim();
            if (entry.length() > 0 && !found.containsKey(entry)) {
                DeviceInfo device = parse(entry);
                if (device != null) {
                    found.put(entry, device);
                    report(device, true);
                }
            }
        }
    }

    public synchronized void stop() {
        for (DeviceInfo device : found.values()) {
            report(device, false);
        }
        found.clear();
    }

    private void report(final DeviceInfo device, final boolean added) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    if (added) {
                        listener.onDeviceAdded(DeviceFinder.this, device);
                    } else {
                        listener.onDeviceRemoved(DeviceFinder.this, device);
                    }
                }
            }
        });
    }

    /**
     * Returns null for an entry that does not fit or names an unknown kind.
     */
    private DeviceInfo parse(String entry) {
        int query = entry.indexOf('?');
        String target = query < 0 ? entry : entry.substring(0, query);
        int colon = target.indexOf(':');
        int at = target.lastIndexOf('@');
        if (colon < 0 || at < colon) {
            Log.w("EzCastSdk", "Receiver entry not understood: " + entry);
            return null;
        }
        String kind = target.substring(0, colon);
        String name = target.substring(colon + 1, at);
        InetAddress address;
        try {
            address = InetAddress.getByName(target.substring(at + 1));
        } catch (UnknownHostException e) {
            Log.w("EzCastSdk", "Receiver address not understood: " + entry);
            return null;
        }
        Map<String, String> parameters = new HashMap<>();
        if (query >= 0) {
            Uri uri = Uri.parse("receiver://receiver/?" + entry.substring(query + 1));
            for (String key : uri.getQueryParameterNames()) {
                parameters.put(key, uri.getQueryParameter(key));
            }
        }
        if ("ezcast".equals(kind)) {
            return new PigeonDeviceInfo(name, address, parameters);
        } else if ("airplay".equals(kind)) {
            return new AirPlayDeviceInfo(name, address, parameters);
        } else if ("googlecast".equals(kind)) {
            return new GoogleCastDeviceInfo(name, address, parameters);
        } else if ("androidrx".equals(kind)) {
            return new AndroidRxInfo(name, address, parameters);
        }
        Log.w("EzCastSdk", "Receiver kind not known: " + entry);
        return null;
    }
}
