// Stands in for the cast SDK: tells what type of receiver a device of the "ezcast" kind is.
package com.teltetix.device.pigeon;

import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;

public class DeviceTypeResolver {

    /**
     * The "type" parameter the receiver was given, or its vendor when it has none.
     */
    public static String getDeviceType(PigeonDeviceInfo device) {
        String type = device.getParameter("type");
        return type != null ? type : device.getVendor();
    }
}
