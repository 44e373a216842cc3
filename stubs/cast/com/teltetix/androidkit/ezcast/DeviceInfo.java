// Stands in for the cast SDK: a receiver the device finder reports.
package com.teltetix.androidkit.ezcast;

import android.os.Parcelable;

import java.net.InetAddress;

/**
 * A receiver. Each builder's build() asks its device for the api through the a(...) methods.
 */
public abstract class DeviceInfo implements Parcelable {

    public abstract InetAddress getIpAddress();

    public abstract boolean supportsHttpStreaming();

    public abstract boolean supportsSplitScreen();

    public abstract boolean supportsRemoteControl();

    public abstract boolean supportsDisplay();

    public abstract String getVendor();

    public abstract String getName();

    public abstract String getParameter(String key);

    protected abstract MessageApi a(MessageApiBuilder messageApiBuilder);

    protected abstract AuthorizationApi a(AuthorizationApiBuilder authorizationApiBuilder);

    protected abstract DisplayApi a(DisplayApiBuilder displayApiBuilder);

    protected abstract AudioApi a(AudioApiBuilder audioApiBuilder);

    protected abstract MediaPlayerApi a(MediaPlayerApiBuilder mediaPlayerApiBuilder);

    public abstract boolean supportMediaFileExtension(String extension);

    public abstract boolean supportH264Streaming();
}
