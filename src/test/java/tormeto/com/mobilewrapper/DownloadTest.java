/*
 * Checks the download listener that the app sets on the WebView: a data URL queues nothing, while
 * an http link becomes one DownloadManager request saved into a folder of the public Downloads
 * directory under the URL's last path segment, carrying the site's cookie and the user agent the
 * listener was given.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    @Test
    public void downloadLinkQueuesFileWithCookieAndUserAgentAndOtherSchemesNothing() {
        MainActivity activity = App.firstStart(0);
        DownloadListener listener = App.shadow(activity).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        String url = App.HOME + "files/report.pdf";
        // The cookie is set for the download URL itself, so it can only reach the request if the
        // listener looks it up by that URL and sends it as the cookie header.
        CookieManager.getInstance().setCookie(url, "session=42");

        // A data URL holds its content inline, so the test expects the request count to stay 0.
        listener.onDownloadStart("data:text/plain,report", "agent", "", "text/plain", 6);
        assertEquals(0, downloads.getRequestCount());
        listener.onDownloadStart(url, "agent", "attachment", "application/pdf", 1000);
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        // File name example: the URL ending in files/report.pdf gives report.pdf inside this
        // folder.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Mobile Wrapper");
        assertEquals(Uri.fromFile(new File(folder, "report.pdf")), request.getDestination());
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "session=42")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "agent")));
    }
}
