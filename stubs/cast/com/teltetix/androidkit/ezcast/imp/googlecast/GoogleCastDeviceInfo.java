// Stands in for the cast SDK: a receiver of the "googlecast" kind.
package com.teltetix.androidkit.ezcast.imp.googlecast;

import com.teltetix.androidkit.ezcast.ReceiverDeviceInfo;

import java.net.InetAddress;
import java.util.Map;

public class GoogleCastDeviceInfo extends ReceiverDeviceInfo {

    public GoogleCastDeviceInfo(String name, InetAddress address, Map<String, String> parameters) {
        super("googlecast", name, address, parameters);
    }
}
