// Stands in for the cast SDK: a receiver of the "ezcast" kind.
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.ReceiverDeviceInfo;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

/**
 * Always has the parameters "name" (its name unless given) and "deviceid" (made from its name and
 * address unless given).
 */
public class PigeonDeviceInfo extends ReceiverDeviceInfo {

    public PigeonDeviceInfo(String name, InetAddress address, Map<String, String> parameters) {
        super("ezcast", name, address, parameters);
        if (!parameters.containsKey("name")) {
            parameters.put("name", name);
        }
        if (!parameters.containsKey("deviceid")) {
            String seed = name + "@" + address.getHostAddress();
            parameters.put("deviceid", UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString());
        }
    }
}
