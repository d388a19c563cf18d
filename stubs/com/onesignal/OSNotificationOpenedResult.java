/* Stand-in for the OneSignal SDK's result of a tapped notification. */
package com.onesignal;

public class OSNotificationOpenedResult
{
    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
