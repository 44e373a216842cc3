package com.teltetix.warpprism.listener;

import com.teltetix.warpprism.model.Channel;
import com.teltetix.warpprism.model.Media;

import java.util.List;

/**
 * Receives channel load results, media added to a channel, failures to add it and errors.
 */
public interface ChannelListener {

    void onChannelsLoaded(List<Channel> channels);

    void onMediaAddFailed(int errorCode);

    void onMediaAdded(Media media, Channel channel);

    /**
     * Errors arrive as a plain message string, not an exception.
     */
    void onError(String error);

}
