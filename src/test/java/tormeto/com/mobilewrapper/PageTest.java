/*
 * Checks what the app's WebChromeClient and WebViewClient do around a page: JavaScript alert and
 * confirm dialogs, the offline dialog after a failed main page, the splash screen and progress
 * bar, and the mixed-content setting. script makes a JsResult whose receiver counts into
 * confirmed, so that field shows how many results were completed, and shownDialog asserts that the
 * newest dialog is showing the given message and returns it.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PageTest
{
    /**
     * Per test, since JUnit makes a new instance of the class for each test method.
     */
    private int confirmed = 0;

    private JsResult script() {
        // Each result reported to this receiver adds one to confirmed.
        return new JsResult(done -> confirmed++);
    }

    /**
     * The message is read from the AlertDialog's standard android.R.id.message view.
     */
    private static AlertDialog shownDialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void alertShowsMessageAndConfirmAnswersScript() {
        MainActivity activity = App.firstStart(0);
        WebView webView = App.webView(activity);
        WebChromeClient chrome = App.shadow(activity).getWebChromeClient();

        // An alert is answered as soon as it is shown, without a click: confirmed is already 1.
        assertTrue(chrome.onJsAlert(webView, App.HOME, "Saved", script()));
        shownDialog("Saved");
        assertEquals(1, confirmed);

        JsResult cancelled = script();
        // A confirm waits for the user: the count stays 1 until a button is pressed.
        assertTrue(chrome.onJsConfirm(webView, App.HOME, "Delete?", cancelled));
        assertEquals(1, confirmed);
        shownDialog("Delete?").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog buttons post their handling to the main looper, so idle runs it before the
        // check.
        App.idle();
        assertTrue(shadowOf(cancelled).wasCancelled());
        assertTrue(chrome.onJsConfirm(webView, App.HOME, "Delete?", script()));
        shownDialog("Delete?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(2, confirmed);
    }

    @Test
    public void offlineErrorShowsNetworkDialogOnceAndRetryReloadsWhenOnline() {
        MainActivity activity = App.firstStart(0);
        WebView webView = App.webView(activity);
        WebViewClient client = App.shadow(activity).getWebViewClient();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };

        // With a network active, even a host-lookup error shows no dialog; the newest dialog is
        // still the closed language dialog.
        client.onReceivedError(webView, App.request(App.HOME + "en"), error);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Null active network info makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        client.onReceivedError(webView, App.request(App.HOME + "en"), error);
        AlertDialog dialog = shownDialog(activity.getString(R.string.network_not_available));
        // Not cancelable, so back cannot dismiss it and the user has to use the button.
        assertFalse(shadowOf(dialog).isCancelable());
        // A further error while the dialog shows, here for a stylesheet, opens no second dialog.
        client.onReceivedError(webView, App.request(App.HOME + "style.css"), error);
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // The first page finishes under the dialog: the splash stays.
        client.onPageFinished(webView, App.HOME + "en");
        // One second, the same wait after which the splash test below finds the splash gone, so
        // here the dialog alone keeps it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());

        // Retry while still offline closes this dialog and shows a new instance.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        AlertDialog again = shownDialog(activity.getString(R.string.network_not_available));
        assertNotSame(dialog, again);

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Loading another page just before retry shows that retry reloads the page that failed,
        // not the one loaded last.
        webView.loadUrl("https://login.example.com/");
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Once online, retry closes the dialog without a new one.
        assertEquals(App.HOME + "en", App.shadow(activity).getLastLoadedUrl());
    }

    /**
     * The WebView starts invisible behind the splash; the first finished page fades the splash
     * out, and only then does progress show the bar, which hides again at 100.
     */
    @Test
    public void firstFinishedPageFadesSplashOutAndProgressShowsOnlyAfterIt() {
        MainActivity activity = App.firstStart(0);
        WebView webView = App.webView(activity);
        WebChromeClient chrome = App.shadow(activity).getWebChromeClient();
        ProgressBar progress = activity.findViewById(R.id.progress_horizontal);
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Progress before the first finished page leaves the bar GONE.
        chrome.onProgressChanged(webView, 40);
        assertEquals(View.GONE, progress.getVisibility());
        App.shadow(activity).getWebViewClient().onPageFinished(webView, App.HOME + "en");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());

        chrome.onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void securePageLoadsNoPlainHttpResources() {
        WebView webView = App.webView(App.firstStart(0));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }
}
