/*
 * Callback contract that passes a single Channel to its implementer.
 */
package com.teltetix.warpprism.activities.callbacks;

import com.teltetix.warpprism.model.Channel;

public interface ChannelItemListener {
    public void onChannelItem(Channel channel);
}
