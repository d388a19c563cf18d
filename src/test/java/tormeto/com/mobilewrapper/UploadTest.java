/*
 * Checks file fields: onShowFileChooser must make the app ask for the camera permission with
 * request code 200, and the permission answer opens a chooser for any file type, with a
 * take-picture intent added only when the permission is granted and a camera app exists. The
 * photo, the picked file or nothing then goes back to the page's callback, which here appends to
 * received. chooseFile drives one such request and returns the chooser so the test can answer it.
 */
package tormeto.com.mobilewrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class UploadTest
{
    /**
     * One entry per answer in order, so received.get(n) is the result of the n-th request; a null
     * entry means the chooser was cancelled.
     */
    private final List<Uri[]> received = new ArrayList<>();

    /** A file field asks for the camera; the answer opens the chooser, which is returned. */
    private Intent chooseFile(MainActivity activity, int... grantResults) {
        WebView webView = App.webView(activity);
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, received::add, null));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // grantResults may be empty, as when a permission request is interrupted; the third
        // request below expects that to be taken as denied.
        activity.onRequestPermissionsResult(200, request.requestedPermissions, grantResults);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent files = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals("*/*", files.getType());
        return chooser.intent;
    }

    @Test
    public void fileFieldOffersCameraWhenPermittedAndReturnsThePick() {
        MainActivity activity = App.firstStart(0);
        // Registers an activity for ACTION_IMAGE_CAPTURE so the app finds a camera app to offer.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capture);

        Intent chooser = chooseFile(activity, PackageManager.PERMISSION_GRANTED);
        Intent takePicture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = takePicture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a content URI of the app's file provider, named by a random UUID with
        // a .jpg ending.
        assertTrue(photo.toString(), photo.toString().matches("content://com\\.wortimmo\\.lux\\.provider/external_files/[0-9a-f-]{36}\\.jpg"));
        // A result without data counts as the camera's photo, so the callback gets the URI
        // prepared before.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, received.get(0));

        chooser = chooseFile(activity, PackageManager.PERMISSION_DENIED);
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // With data, the picked document's URI is returned.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/7")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/7")}, received.get(1));

        chooser = chooseFile(activity);
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // A cancelled chooser gives the callback null, not an empty array.
        assertNull(received.get(2));

        // Rotated while the chooser was open, the new activity has no callback to answer.
        App.launch().recreate().get().onActivityResult(1, Activity.RESULT_CANCELED, null);
    }
}
