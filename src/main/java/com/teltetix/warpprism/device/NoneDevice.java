/*
 * Stands in for choosing no cast device: a single shared instance named "None", with no address or
 * vendor, that supports nothing and supplies no APIs. DeviceManager places it at the head of every
 * device list, and the adapter shows it with the phone icon. Parceling writes nothing and
 * unparceling returns the same instance, so identity checks against getInstance still hold after a
 * Parcel round trip.
 */
package com.teltetix.warpprism.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;
import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.AuthorizationApiBuilder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;

import java.net.InetAddress;

public class NoneDevice extends DeviceInfo {
    /**
     * Created when the class loads; the private constructor and CREATOR both keep this as the one
     * instance handed out.
     */
    private static final NoneDevice INSTANCE = new NoneDevice();

    public static final Creator<NoneDevice> CREATOR = new Parcelable.Creator<NoneDevice>() {

        @Override
        public NoneDevice createFromParcel(Parcel source) {
            return readDevice(source);
        }

        @Override
        public NoneDevice[] newArray(int size) {
            return createDeviceArray(size);
        }

        // Reads nothing from the Parcel, matching writeToParcel, which writes nothing.
        public NoneDevice readDevice(Parcel source) {
            return getInstance();
        }

        public NoneDevice[] createDeviceArray(int size) {
            return new NoneDevice[size];
        }

    };

    private NoneDevice() {
        super();
    }

    public static NoneDevice getInstance() {
        return INSTANCE;
    }

    @Override
    public InetAddress getIpAddress() {
        return null;
    }

    @Override
    public boolean supportsHttpStreaming() {
        return false;
    }

    @Override
    public boolean supportsSplitScreen() {
        return false;
    }

    @Override
    public boolean supportsRemoteControl() {
        return false;
    }

    @Override
    public boolean supportsDisplay() {
        return false;
    }

    @Override
    public String getVendor() {
        return null;
    }

    @Override
    public String getName() {
        return "None";
    }

    @Override
    public String getParameter(String s) {
        return null;
    }

    @Override
    protected MessageApi a(MessageApiBuilder messageApiBuilder) {
        return null;
    }

    @Override
    protected AuthorizationApi a(AuthorizationApiBuilder authorizationApiBuilder) {
        return null;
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
        return null;
    }

    @Override
    public boolean supportMediaFileExtension(String s) {
        return false;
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
    public void writeToParcel(Parcel parcel, int i) {

    }
}
