/* Stand-in for the OneSignal SDK's device state: the user id the service gave this device. */
package com.onesignal;

public class OSDeviceState
{
    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
