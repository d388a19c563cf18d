/* Stand-in for the OneSignal SDK's observer of push subscription changes. */
package com.onesignal;

public interface OSSubscriptionObserver
{
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
