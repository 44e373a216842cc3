// Stands in for the cast SDK: what every found receiver has in common.
package com.teltetix.androidkit.ezcast;

import android.os.Parcel;

import java.net.InetAddress;
import java.util.Map;

/**
 * A receiver named in the finder's entries: its name, its address and the parameters given after
 * '?'. It plays media and grants display; it has no message, display or audio api.
 */
public abstract class ReceiverDeviceInfo extends DeviceInfo {
    private final String vendor;
    private final String name;
    private final InetAddress address;
    protected final Map<String, String> parameters;

    protected ReceiverDeviceInfo(String vendor, String name, InetAddress address, Map<String, String> parameters) {
        this.vendor = vendor;
        this.name = name;
        this.address = address;
        this.parameters = parameters;
    }

    @Override
    public InetAddress getIpAddress() {
        return address;
    }

    @Override
    public boolean supportsHttpStreaming() {
        return true;
    }

    @Override
    public boolean supportsSplitScreen() {
        return false;
    }

    @Override
    public boolean supportsRemoteControl() {
        return true;
    }

    @Override
    public boolean supportsDisplay() {
        return true;
    }

    @Override
    public String getVendor() {
        return vendor;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getParameter(String key) {
        return parameters.get(key);
    }

    @Override
    protected MessageApi a(MessageApiBuilder messageApiBuilder) {
        return null;
    }

    @Override
    protected AuthorizationApi a(AuthorizationApiBuilder authorizationApiBuilder) {
        return new AuthorizationApi(authorizationApiBuilder.listener);
    }

    @Override
    protected DisplayApi a(DisplayApiBuilder displayApiBuilder) {
        return null;
    }

    @Override
    protected AudioApi a(AudioApiBuilder audioApiBuilder) {
        return null;
    }

    @Override
    protected MediaPlayerApi a(MediaPlayerApiBuilder mediaPlayerApiBuilder) {
        return new MediaPlayerApi(mediaPlayerApiBuilder.listener);
    }

    @Override
    public boolean supportMediaFileExtension(String extension) {
        return true;
    }

    @Override
    public boolean supportH264Streaming() {
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(vendor);
        dest.writeString(name);
        dest.writeString(address.getHostAddress());
        dest.writeMap(parameters);
    }
}
