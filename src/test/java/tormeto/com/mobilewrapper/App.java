/*
 * Helpers shared by the test classes: launch builds MainActivity from the package's launch intent,
 * firstStart also answers the language dialog, and the rest reach the WebView, its Robolectric
 * shadow and the clients set on it. Work posted to the main looper runs under Robolectric only
 * when the looper is idled, so helpers that click call idle before returning. follow and request
 * hand the WebViewClient a main-frame GET with a gesture, as a tapped link would be.
 */
package tormeto.com.mobilewrapper;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity as the launcher does and plays the WebView's part towards the clients that
 * BaseActivity sets on it.
 */
final class App
{
    static final String HOME = "https://www.example.com/";

    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher's intent for this package gives the activity the same action and category
        // as a start from the home screen; setup then runs create, start, postCreate, resume and
        // visible.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A first start on which the user picks the language at the given place in the dialog. */
    static MainActivity firstStart(int language) {
        MainActivity activity = launch().get();
        // On a first start the newest dialog is the language dialog; on a later start this would
        // return some older dialog instead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position and id are both the index, so 0 picks the first row of the list, 1 the second.
        dialog.getListView().performItemClick(null, language, language);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    static ShadowWebView shadow(MainActivity activity) {
        return shadowOf(webView(activity));
    }

    /** Follows a link as the WebView does: true when the app took it from the WebView. */
    static boolean follow(WebView view, String url) {
        // Returns shouldOverrideUrlLoading's answer: false leaves the load to the WebView, true
        // means the app handled the link itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
