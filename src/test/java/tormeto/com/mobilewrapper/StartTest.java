/*
 * Checks that a launcher start with no stored choice shows the language dialog listing exactly the
 * codes of R.array.languageCodes, in the same order.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void firstStartFromLauncherShowsLanguageDialog() {
        MainActivity activity = App.launch().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter items = dialog.getListView().getAdapter();
        // Each adapter item's toString is compared one to one with the array entry at the same
        // position.
        String[] shown = new String[items.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = items.getItem(i).toString();
        }
        assertArrayEquals(activity.getResources().getStringArray(R.array.languageCodes), shown);
    }
}
