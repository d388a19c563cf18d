/*
 * Checks the language choice: the pick at index 1 sets the de locale and loads the home page with
 * de appended, a later launch opens no dialog and loads the same page, and a followed link ending
 * in a language code switches the locale.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest
{
    @Test
    public void pickedLanguageIsSetAndKeptForLaterStarts() {
        MainActivity first = App.firstStart(1);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("de", first.getResources().getConfiguration().locale.getLanguage());
        assertEquals(App.HOME + "de", App.shadow(first).getLastLoadedUrl());

        // The same newest dialog before and after the second launch shows that launch opened none,
        // so the first pick was kept.
        Dialog languageDialog = ShadowDialog.getLatestDialog();
        MainActivity later = App.launch().get();
        assertSame(languageDialog, ShadowDialog.getLatestDialog());
        assertEquals(App.HOME + "de", App.shadow(later).getLastLoadedUrl());
    }

    @Test
    public void linkEndingInLanguagePathSwitchesLanguage() {
        MainActivity activity = App.firstStart(0);
        // false: after switching to fr the app leaves the load to the WebView, and the fr page is
        // the last one loaded.
        assertFalse(App.follow(App.webView(activity), App.HOME + "fr"));
        assertEquals("fr", activity.getResources().getConfiguration().locale.getLanguage());
        assertEquals(App.HOME + "fr", App.shadow(activity).getLastLoadedUrl());
    }
}
