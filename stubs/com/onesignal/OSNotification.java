/* Stand-in for the OneSignal SDK's notification: the additional data it carries. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification
{
    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
