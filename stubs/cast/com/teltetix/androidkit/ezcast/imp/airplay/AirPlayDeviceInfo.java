// Stands in for the cast SDK: a receiver of the "airplay" kind.
package com.teltetix.androidkit.ezcast.imp.airplay;

import com.teltetix.androidkit.ezcast.ReceiverDeviceInfo;

import java.net.InetAddress;
import java.util.Map;

public class AirPlayDeviceInfo extends ReceiverDeviceInfo {

    public AirPlayDeviceInfo(String name, InetAddress address, Map<String, String> parameters) {
        super("airplay", name, address, parameters);
    }
}
