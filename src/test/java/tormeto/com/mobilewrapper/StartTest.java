package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void firstStartFromLauncherShowsLanguageDialog() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter items = dialog.getListView().getAdapter();
        String[] shown = new String[items.getCount()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = items.getItem(i).toString();
        }
        assertArrayEquals(context.getResources().getStringArray(R.array.languageCodes), shown);
    }
}
