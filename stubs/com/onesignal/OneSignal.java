/*
 * Stand-in for the OneSignal push SDK, whose real client needs Google Play services, Firebase and
 * the service's own servers. It registers the device as the service would, with a random user id
 * kept in the app's preferences, tells subscription observers of it, and hands a tapped
 * notification to the opened handler.
 */
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class OneSignal
{
    public enum LOG_LEVEL { NONE, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static final String USER_ID = "userId";
    private static Context context;
    private static OSNotificationOpenedHandler openedHandler;
    private static final List<OSSubscriptionObserver> observers = new ArrayList<>();

    /**
     * Empty in this stub, so no level is set; the OneSignal SDK sets the logcat level and the
     * level at which it shows alerts on screen.
     */
    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
    }

    public static void initWithContext(Context context) {
        OneSignal.context = context.getApplicationContext();
    }

    /**
     * Registers a device that has no user id yet. The service answers later, so the new id
     * arrives on the main looper after this call returns.
     */
    public static void setAppId(String appId) {
        // appId is ignored here, while the SDK uses it to name the app to the OneSignal service; a
        // stored user id is kept and only a missing one is made.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getDeviceState().getUserId() != null) {
                return;
            }
            String userId = UUID.randomUUID().toString();
            preferences().edit().putString(USER_ID, userId).apply();
            OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(
                    new OSSubscriptionState(null), new OSSubscriptionState(userId));
            for (OSSubscriptionObserver observer : new ArrayList<>(observers)) {
                observer.onOSSubscriptionChanged(changes);
            }
        });
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(preferences().getString(USER_ID, null));
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.add(observer);
    }

    public static void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        observers.remove(observer);
    }

    /**
     * Stands for the service delivering a notification with the given data that the user taps.
     */
    public static void openNotification(JSONObject additionalData) {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(additionalData)));
        }
    }

    private static SharedPreferences preferences() {
        return context.getSharedPreferences("OneSignal", Context.MODE_PRIVATE);
    }
}
