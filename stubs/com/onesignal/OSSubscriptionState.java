/* Stand-in for the OneSignal SDK's subscription state: the user id, or null before registration. */
package com.onesignal;

public class OSSubscriptionState
{
    private final String userId;

    OSSubscriptionState(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
