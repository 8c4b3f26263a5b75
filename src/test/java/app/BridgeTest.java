package app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.fragment.ContentFragment;
import app.menu.adapter.UrlRouter;
import app.url.LinkRouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends AppTest {
    @Test
    public void alertLinkShowsDialogAndAnswersThePage() {
        ContentFragment page = openPage("bridge");
        tap("kgobridge://dialog/alert?title=Hello&message=Welcome%20to%20campus&callback=show");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Welcome to campus", message.getText().toString());
        clickOk();
        // The callback receives a JSON object holding the index of the pressed button, and OK is
        // button 0.
        assertEquals("show({\"button\":0});", shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void commandOfAPageWhoseViewIsGoneIsDropped() throws InterruptedException {
        ContentFragment page = openPage("bridge");
        // Sent from the page's script thread, the command waits for the main thread.
        Thread script = new Thread(() -> UrlRouter.handleScheme(activity,
                LinkRouter.resolver.resolve("kgobridge://dialog/alert?message=Late")));
        script.start();
        script.join();
        // The page is removed before the main looper runs, so the queued command finds its view
        // gone.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Runs the work queued for the main thread, which must now show no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void actionsWithoutTheirParameterAnswerWhatIsMissing() {
        ContentFragment page = openPage("bridge");
        String[][] commands = {
                {"dialog/alert", "message"}, {"dialog/action", "buttons"}, {"dialog/share", "text"},
                {"people/add", "name"}, {"calendar/add?title=Open%20Day", "start"},
                {"plugin_exists", "name"}, {"plugin", "name"}};
        for (String[] command : commands) {
            // calendar/add already carries a query, so the callback is joined with & instead of ?,
            // as in calendar/add?title=Open%20Day&callback=show.
            String separator = command[0].contains("?") ? "&" : "?";
            tap("kgobridge://" + command[0] + separator + "callback=show");
            // Each answer names the missing parameter. For calendar/add, whose title is given, the
            // answer is show({"error":"missing start"});.
            assertEquals("show({\"error\":\"missing " + command[1] + "\"});",
                    shadowOf(page.webView).getLastEvaluatedJavascript());
        }
        // A rejected command must neither open a dialog nor start another app.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void geolocationAnswersAnErrorWhenLocationIsOffOrRefused() {
        ContentFragment page = openPage("bridge");
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        tap("kgobridge://geolocation/get?callback=show");
        // clickOk answers the prompt the command shows before the error reaches the page.
        clickOk();
        assertEquals("show({\"error\":\"location disabled\"});", shadowOf(page.webView).getLastEvaluatedJavascript());

        shadowOf(manager).setLocationEnabled(true);
        tap("kgobridge://geolocation/get?callback=show");
        clickOk();
        // The permission request the activity made is answered as denied, and the bridge turns
        // that into a permission denied error.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("show({\"error\":\"permission denied\"});", shadowOf(page.webView).getLastEvaluatedJavascript());
    }
}
