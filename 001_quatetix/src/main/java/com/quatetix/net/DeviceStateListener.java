package com.quatetix.net;

/**
 * Callback receiving a device's IP, a numeric state and a message.
 */
public interface DeviceStateListener {
    void changeState(String ip, int state, String message);
}
