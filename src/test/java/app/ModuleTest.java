package app;

import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.fragment.BaseFragment;
import app.fragment.WebFragment;
import app.web.ModuleWebViewClient;
import modolabs.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Runs the module activity against the stand-in site; taps links as a page's script reports them. */
public abstract class ModuleTest extends AppTest {
    protected ModuleActivity activity;

    /** Starts the app and waits for the home page, at this path of the stand-in. */
    protected void start(String home) {
        activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitForPage(server.url() + home);
    }

    protected void tap(String url) {
        ((ModuleWebViewClient) ((WebFragment) activity.getCurrentFragment()).webViewClient).onLinkClick(url);
    }

    /** Waits until the page on screen has shown the content of url. */
    protected void waitForPage(String url) {
        waitFor(url, () -> {
            BaseFragment fragment = activity.getCurrentFragment();
            ShadowWebView.LoadDataWithBaseURL data = fragment != null && fragment.webView != null
                    ? shadowOf(fragment.webView).getLastLoadDataWithBaseURL() : null;
            return data != null && url.equals(data.baseUrl);
        });
    }

    /** Asserts that the next activity the app started is a VIEW of uri. */
    protected void viewed(String uri) {
        waitFor("VIEW " + uri, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }
}
