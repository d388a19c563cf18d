/*
 * Checks the OneSignal wiring: after the first start the device has a player id, the WebView's
 * user agent is the default one plus a block with that id, the ANDROID_ID, os and notification
 * flag, a later start shows the same id, and a tapped notification with a url loads it while one
 * without a url changes nothing.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.webkit.WebSettings;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * The expected suffix after the default user agent: a space, the marker word and the JSON
     * block.
     */
    private static String extra(String playerId) {
        return " webViewExtraDataIdentifier{\"webViewExtra\":{\"player_id\":\"" + playerId
                + "\",\"device_id\":\"device-1\",\"os\":\"android\",\"has_notification_enabled\":\"false\"}}";
    }

    @Test
    public void userAgentCarriesRegisteredPlayerIdOnEveryStart() {
        // Fixes ANDROID_ID so the device_id in the user agent is known.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        MainActivity first = App.firstStart(0);
        String base = WebSettings.getDefaultUserAgent(first);
        String playerId = OneSignal.getDeviceState().getUserId();
        // 36 hex digits and hyphens, a UUID from OneSignal.setAppId, which has already run because
        // firstStart idles the main looper.
        assertTrue(playerId.matches("[0-9a-f-]{36}"));
        assertEquals(base + extra(playerId), App.webView(first).getSettings().getUserAgentString());

        MainActivity later = App.launch().get();
        assertEquals(base + extra(playerId), App.webView(later).getSettings().getUserAgentString());
    }

    @Test
    public void tappedNotificationLoadsItsUrl() throws Exception {
        MainActivity activity = App.firstStart(0);
        OneSignal.openNotification(new JSONObject().put("url", App.HOME + "news"));
        assertEquals(App.HOME + "news", App.shadow(activity).getLastLoadedUrl());

        OneSignal.openNotification(new JSONObject().put("title", "no link"));
        assertEquals(App.HOME + "news", App.shadow(activity).getLastLoadedUrl());
    }
}
