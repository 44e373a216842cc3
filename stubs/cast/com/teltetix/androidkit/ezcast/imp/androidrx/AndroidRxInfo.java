// Stands in for the cast SDK: a receiver of the "androidrx" kind.
package com.teltetix.androidkit.ezcast.imp.androidrx;

import com.teltetix.androidkit.ezcast.ReceiverDeviceInfo;

import java.net.InetAddress;
import java.util.Map;

public class AndroidRxInfo extends ReceiverDeviceInfo {

    public AndroidRxInfo(String name, InetAddress address, Map<String, String> parameters) {
        super("androidrx", name, address, parameters);
    }
}
