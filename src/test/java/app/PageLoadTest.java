/*
 * Checks what the app shows for each kind of answer to a site link: an HTML page with its title, a
 * page that arrives while the activity is stopped, a redirect, an image wrapped in HTML, a
 * document handed to another app, and a gateway timeout while offline. Page content is read from
 * the data given to the WebView through loadDataWithBaseURL, which waitForPage returns.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import app.fragment.ContentFragment;
import app.menu.adapter.ModuleNavigator;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.activity.ErrorActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageLoadTest extends AppTest {
    @Test
    public void tappedLinkShowsItsPage() {
        startApp();
        tap(server.url() + "news");
        ShadowWebView.LoadDataWithBaseURL news = waitForPage(server.url() + "news");
        assertTrue(news.data.contains("<h1>News</h1>"));
        // The charset parameter of "text/html; charset=utf-8"
        assertEquals("UTF-8", news.encoding);
        assertTrue(activity.getCurrentFragment() instanceof ContentFragment);
        // The action bar shows the loaded page's title.
        assertEquals("News", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void pageThatArrivesAfterTheUserLeftTheAppIsShown() {
        // The test keeps the controller so it can stop and restart the activity, and it sets
        // activity for the helpers.
        ActivityController<ModuleActivity> controller = Robolectric.buildActivity(ModuleActivity.class).setup();
        activity = controller.get();
        waitForPage(server.url() + "home");
        ModuleNavigator.loadUrl(activity, server.url() + "news");
        // The activity is stopped before the news answer is shown, and the wait still sees the
        // page load.
        controller.pause().stop();
        waitForPage(server.url() + "news");
        controller.start().resume();
        // After returning, the title is that of the page that arrived while the activity was
        // stopped.
        assertEquals("News", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void redirectImageAndDocumentAnswers() {
        startApp();
        tap(server.url() + "redirect?to=events");
        // The redirect's target page is shown, not the redirect address.
        waitForPage(server.url() + "events");
        assertEquals("Events", activity.getSupportActionBar().getTitle());

        // An image is shown inline, as an img tag with a data URI.
        tap(server.url() + "images/logo.png");
        // base64 of the PNG signature
        assertTrue(waitForPage(server.url() + "images/logo.png").data.startsWith("<img src=\"data:image/jpeg;base64,iVBORw0KGgo"));

        tap(server.url() + "files/sample.pdf");
        Intent open = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // A toast announces the download.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_starting_download)));
    }

    @Test
    public void gatewayTimeoutWhileOfflineShowsErrorScreen() {
        startApp();
        // With no active network the gateway timeout is treated as offline, and the error screen
        // is started.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tap(server.url() + "gateway-timeout");
        assertEquals(ErrorActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
