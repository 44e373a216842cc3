/*
 * Reports whether connecting a player to a device succeeded, or failed with a message.
 */
package com.teltetix.warpprism.player.callback;

/**
 * Outcome of connecting a player to a device.
 */
public interface PlayerCallback {
    void onSuccess();

    void onError(String message);
}
