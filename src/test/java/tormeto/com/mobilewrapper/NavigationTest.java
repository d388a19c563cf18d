/*
 * Checks popup windows and the back button. openPopup plays window.open: it hands onCreateWindow a
 * message carrying a WebViewTransport, in which the app must place a new WebView that it also adds
 * to the container layout. The popup test closes that view by back, by pause and resume, and by a
 * home-host link; the back test feeds the WebViewClient a history in which one load left two
 * entries and counts the goBack calls each back press makes before the activity finishes.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
    /** Opens a popup as window.open does and returns the WebView that the opener was handed. */
    private static WebView openPopup(MainActivity activity) {
        WebView webView = App.webView(activity);
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        // isDialog false and isUserGesture true; true means the app took the window, and the
        // WebView it set on the transport is returned.
        assertTrue(shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void popupGoesIntoContainerAndIsClosedByBackHostLinkAndReturning() {
        ActivityController<MainActivity> controller = App.launch();
        MainActivity activity = controller.get();
        ViewGroup container = activity.findViewById(R.id.rl_container);

        WebView popup = openPopup(activity);
        assertSame(container, popup.getParent());
        activity.onBackPressed();
        assertEquals(null, popup.getParent());
        // Back with a popup open only removes the popup; the activity stays.
        assertFalse(activity.isFinishing());

        popup = openPopup(activity);
        // Pausing and resuming, as on returning to the app, also removes the popup.
        controller.pause().resume();
        assertEquals(null, popup.getParent());

        popup = openPopup(activity);
        // A home-host link in the popup is loaded by the main WebView and closes the popup.
        assertFalse(App.follow(popup, App.HOME + "account"));
        assertEquals(null, popup.getParent());
        assertEquals(App.HOME + "account", App.shadow(activity).getLastLoadedUrl());
    }

    @Test
    public void backSkipsEntriesOfOneLoadTogetherThenGoesBackOnceThenLeaves() {
        MainActivity activity = App.firstStart(0);
        WebView webView = App.webView(activity);
        ShadowWebView shadow = App.shadow(activity);
        WebViewClient client = shadow.getWebViewClient();
        // History after the first load: home, then home plus en; the finished page marks where the
        // next load's entries begin.
        for (String url : new String[]{App.HOME, App.HOME + "en"}) {
            shadow.pushEntryToHistory(url);
        }
        client.onPageFinished(webView, App.HOME + "en");

        // One link whose load records two history entries (a redirect).
        App.follow(webView, App.HOME + "a");
        client.onPageStarted(webView, App.HOME + "a", null);
        for (String url : new String[]{App.HOME + "a", App.HOME + "b"}) {
            shadow.pushEntryToHistory(url);
            client.doUpdateVisitedHistory(webView, url, false);
        }
        client.onPageFinished(webView, App.HOME + "b");

        // History is home, en, a, b: the first back press calls goBack twice, skipping both
        // entries of the redirected load to reach en, the second calls it once more to reach home,
        // and the third finds nothing left and finishes.
        activity.onBackPressed();
        assertEquals(2, shadow.getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(3, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
