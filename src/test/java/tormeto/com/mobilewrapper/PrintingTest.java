/*
 * Checks printing: a barcode link is loaded into a new off-screen CustomWebView and, once that
 * page finishes, printed under a job name built from the app name and the main page's title. Two
 * Robolectric shadows replace the platform parts: OffScreenPage records the created view and asks
 * for successful page-load callbacks, and PrintService records the job name instead of printing.
 * Both keep their values in static fields, which keep the last value set until set again.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import views.CustomWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintingTest.OffScreenPage.class, PrintingTest.PrintService.class})
public class PrintingTest
{
    /** Keeps the off-screen WebView, whose pages finish loading as soon as they are asked for. */
    @Implements(CustomWebView.class)
    public static class OffScreenPage extends ShadowWebView {
        static CustomWebView created;

        @Implementation
        protected void __constructor__(Context context) {
            // realView is the CustomWebView being built; created lets the test reach it after the
            // app made it.
            created = (CustomWebView) realView;
            performSuccessfulPageLoadClientCallbacks();
        }
    }

    /** The print service, seen as the jobs that the app hands to it. */
    @Implements(PrintManager.class)
    public static class PrintService {
        static String jobName;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobName = name;
            return null;
        }
    }

    @Test
    public void printPathLoadsOffScreenWithExtendedUserAgentAndPrintsWhenFinished() {
        MainActivity activity = App.firstStart(0);
        // true: the app takes the barcode link from the main WebView and loads it off screen
        // instead.
        assertTrue(App.follow(App.webView(activity), "https://www.example.com/barcode/42"));

        assertEquals("https://www.example.com/barcode/42", shadowOf(OffScreenPage.created).getLastLoadedUrl());
        String userAgent = OffScreenPage.created.getSettings().getUserAgentString();
        // The user agent must be some base text followed by a JSON block whose webViewExtra ends
        // with os android and whose locationCoordinates is empty.
        assertTrue(userAgent, userAgent.matches(".+ webViewExtraDataIdentifier\\{\"webViewExtra\":\\{.*\"os\":\"android\"},\"locationCoordinates\":\\{}}"));
        // Idling lets the finished-page callback run, which hands the page to the print manager
        // under the job name checked next.
        App.idle();
        assertEquals("Mobile Wrapper " + App.webView(activity).getTitle(), PrintService.jobName);
    }
}
