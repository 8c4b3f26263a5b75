/*
 * Checks how a page's WebView answers an HTTP authentication challenge: with the app's credentials
 * when it has them, and by cancelling when it has none. challenge calls the fragment's
 * WebViewClient directly with a handler that records each call. Each test therefore reads what the
 * app did from proceeded, and useSaved sets what the handler reports about using the WebView's
 * saved credentials.
 */
package app;

import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.network2.NetworkDefaults;
import app.fragment.ContentFragment;
import app.fragment.WebFragment;
import app.menu.adapter.ModuleNavigator;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpAuthTest extends AppTest {
    private static final String REALM = "Sample Campus Staff";
    /**
     * Records the handler's calls in order: the user name and the password on proceed, or
     * "cancel".
     */
    private final List<String> proceeded = new ArrayList<>();
    /** False once the WebView's saved credentials failed for this challenge. */
    private boolean useSaved = true;

    /** What the WebView does when the page it loads asks for a user name and password. */
    private void challenge(WebFragment fragment) {
        ((WebViewClient) fragment.webViewClient).onReceivedHttpAuthRequest(fragment.webView, new HttpAuthHandler() {
            @Override
            public boolean useHttpAuthUsernamePassword() {
                return useSaved;
            }

            @Override
            public void proceed(String username, String password) {
                proceeded.addAll(asList(username, password));
            }

            @Override
            public void cancel() {
                proceeded.add("cancel");
            }
        }, "localhost", REALM);
    }

    @Test
    public void securePageOpensInAWebViewThatAnswersWithTheAppCredentials() {
        openPage("about");
        String url = server.url() + "secure/staff";
        // Loading the secure address through the navigator ends in a WebFragment holding that URL.
        ModuleNavigator.loadUrl(activity, url);
        waitFor("secure page", () -> activity.getCurrentFragment() instanceof WebFragment
                && url.equals(((WebFragment) activity.getCurrentFragment()).getUrl()));
        WebFragment secure = (WebFragment) activity.getCurrentFragment();
        assertEquals(url, shadowOf(secure.webView).getLastLoadedUrl());
        challenge(secure);
        // The handler receives the credentials the app holds for the site, staff and staffpass.
        assertEquals(asList("staff", "staffpass"), proceeded);
    }

    @Test
    public void challengeWithNoCredentialsAnywhereShowsTheError() {
        // With no default credentials the app has nothing to answer with, so the page's own load
        // shows the server's Authorization required body.
        NetworkDefaults.defaultCredentials = null;
        ContentFragment page = openPage("secure/staff");
        assertTrue(shadowOf(page.webView).getLastLoadDataWithBaseURL().data.contains("Authorization required"));
        challenge(page);
        // The request is cancelled, not left waiting.
        assertEquals(asList("cancel"), proceeded);
        assertEquals(page.getString(R.string.generic_error_description), ShadowToast.getTextOfLatestToast());
        // With the saved credentials also reported unusable, the challenge is still cancelled,
        // which adds a second entry.
        useSaved = false;
        challenge(page);
        assertEquals(asList("cancel", "cancel"), proceeded);
    }
}
