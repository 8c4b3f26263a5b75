/*
 * Tests the chrome client of the app's pages. This covers the file chooser a page's file input
 * opens, both with and without camera permission, and the action bar hiding while a fullscreen
 * custom view is shown. Before each test the device gets a camera and an activity that answers
 * image capture. Every answer the chooser's callback gives is collected in chosen, and a cancel
 * arrives as null.
 */
package app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.fragment.ContentFragment;
import app.web.ModuleChromeClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebChromeTest extends AppTest {
    /**
     * The test's application, whose package manager and permissions the shadows adjust.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each value the chooser callback received, in order; one entry per callback call.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    /**
     * Opened on the first chooseFile call, so a second chooser in the same test uses the same
     * page.
     */
    private ContentFragment page;

    @Before
    public void deviceWithCamera() {
        // The camera feature plus a resolve entry for ACTION_IMAGE_CAPTURE lets the app find a
        // capture activity to offer.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The page's file input asks its WebView's chrome client for files. */
    private boolean chooseFile() {
        if (page == null) {
            page = openPage("bridge");
        }
        // The file chooser params are passed as null; the result is the chrome client's answer to
        // whether it will call back.
        return shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, chosen::add, null);
    }

    @Test
    public void fileChooserOffersTheCameraAndReturnsTheCapture() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        chooseFile();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(512, started.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT is where
        // the photo is to be written.
        Intent capture = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // A RESULT_OK with no data still answers with the capture's output URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, chosen.get(0));

        // A later chooser that is cancelled gets no file, not the earlier one again.
        chooseFile();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get(1));
    }

    @Test
    public void actionBarReturnsWhenFullscreenViewCloses() {
        startApp();
        // A popup window's chrome client
        ModuleChromeClient client = new ModuleChromeClient(activity);
        // A client built directly on the activity, with a custom view callback that does nothing.
        client.onShowCustomView(new FrameLayout(activity), () -> { });
        assertFalse(activity.getSupportActionBar().isShowing());
        client.onHideCustomView();
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void fileChooserWithoutCameraPermissionPicksFilesAndACancelAnswersNone() {
        chooseFile();
        // Without the permission no chooser starts yet: a dialog explains first, and its OK leads
        // to the permission request.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        clickOk();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The refusal shows the camera-disabled toast and falls back to a plain content picker.
        assertEquals(app.getString(R.string.camera_disabled_body), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The cancelled picker answers exactly once, and with null.
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));

        // Refused after the explanation, the camera is only offered through the app's settings.
        assertFalse(chooseFile());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.camera_disabled_body), message.getText().toString());
    }
}
