/*
 * Checks how the WebViewClient sorts followed links. Home-host links and hosts the app opens in
 * its WebView are loaded, internal domains are left to the WebView without a load call, and
 * everything else leaves through an Intent: mail links become a send intent, telephone links dial,
 * intent links go through a chooser, and files, external-link paths and foreign hosts become view
 * intents. Blob links are swallowed, and an asknot link asks for the notification permission.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LinksTest
{
    @Test
    public void hostAndOpenInWebViewLinksLoadInAppAndInternalDomainsAreLeftToWebView() {
        MainActivity activity = App.firstStart(0);
        WebView webView = App.webView(activity);
        assertFalse(App.follow(webView, App.HOME + "about"));
        assertEquals(App.HOME + "about", App.shadow(activity).getLastLoadedUrl());
        assertFalse(App.follow(webView, "https://partner.example.org/offers"));
        assertEquals("https://partner.example.org/offers", App.shadow(activity).getLastLoadedUrl());
        // Also false, but the last loaded URL stays the previous one, so the WebView follows the
        // sign-in link on its own.
        assertFalse(App.follow(webView, "https://login.example.com/sign-in"));
        assertEquals("https://partner.example.org/offers", App.shadow(activity).getLastLoadedUrl());
        // No link in this test started another activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherLinksAreHandedToOtherApps() {
        MainActivity activity = App.firstStart(0);
        WebView webView = App.webView(activity);
        ShadowActivity shadow = shadowOf(activity);

        // The query encodes = as __equal__, & as __and__ and ? as __question__: subject
        // a__equal__b must come out as a=b and body c__and__d__question__ as c&d?, while cc is
        // taken as its own extra.
        assertTrue(App.follow(webView, "mailto:info@example.com?subject=a__equal__b&body=c__and__d__question__&cc=boss@example.com"));
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"info@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("a=b", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("c&d?", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("boss@example.com", mail.getStringExtra(Intent.EXTRA_CC));

        assertTrue(App.follow(webView, "tel:+123456"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());

        // The parsed intent must reach the chooser with the browsable category added and the
        // component named in the link cleared.
        assertTrue(App.follow(webView, "intent://scan/#Intent;scheme=zxing;component=com.example.scanner/.Scan;end"));
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(target.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(target.getComponent());

        // Files and the externalLinkClick path leave the app even though they are on the home
        // host.
        for (String url : new String[]{App.HOME + "files/a.pdf", App.HOME + "externalLinkClick/shop", "https://other.example.net/"}) {
            assertTrue(url, App.follow(webView, url));
            Intent view = shadow.getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    @Test
    public void blobLinksAreDroppedAndAsknotAsksForNotifications() {
        MainActivity activity = App.firstStart(0);
        // true with no activity started: the blob link is consumed and nothing opens.
        assertTrue(App.follow(App.webView(activity), "blob:https://www.example.com/1234"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(App.follow(App.webView(activity), "asknot:"));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
