package app;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;
import app.config.AppConfig;
import app.fragment.WebFragment;
import app.menu.adapter.UrlRouter;
import app.network2.HelloResponseHandler;
import app.network2.NetworkManager;
import app.page.header.PageHeaders;
import app.settings.LocationSettings;
import app.settings.SiteSettings;
import app.web.ModuleWebViewClient;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;
import stubs.SiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in site server and points the app's site setting at it. */
public abstract class AppTest {
    protected SiteServer server;

    @Before
    public void startServer() throws Exception {
        server = SiteServer.start(0);
        pointAt(server.url());
        // Android creates the manifest's providers at start; Robolectric only on request.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The client is static: one built in an earlier test holds that test's cookie store.
        NetworkManager.clearNetworkState();
        resetStatics();
    }

    /** Makes url the app's site, as the site_url setting. */
    public static void pointAt(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences(KurogoApplication.SETTINGS, 0).edit()
                .putString(KurogoApplication.SITE_URL_SETTING, url).commit();
        SiteSettings.load();
    }

    /** Static state outlives each test's application; an earlier test's must not leak in. */
    private static void resetStatics() throws ReflectiveOperationException {
        UrlRouter.isSwitchingApp = false;
        UrlRouter.isNavigatingBack = false;
        UrlRouter.isLoginPending = false;
        UrlRouter.isReturningFromLogin = false;
        HelloResponseHandler.helloInFlight = false;
        HelloResponseHandler.helloDeferred = false;
        PageHeaders.pageOptions.clear();
        SiteSettings.getCachedSites().clear();
        AppConfig.cachedSitesConfig = null;
        AppConfig.cachedSiteConfig = null;
        AppConfig.cachedNavigation = null;
        LocationSettings.location = null;
        // FileProvider keeps each authority's roots, which lie in an earlier test's data directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app and waits for the site's home page. */
    protected ModuleActivity startApp() {
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitForPage(activity, server.url() + "home");
        return activity;
    }

    /** A link tapped in the current page, as the page script reports it. */
    protected static void tap(ModuleActivity activity, String url) {
        ((ModuleWebViewClient) ((WebFragment) activity.getCurrentFragment()).webViewClient).onLinkClick(url);
    }

    /** Waits until the current fragment's WebView shows url and returns what it loaded. */
    protected static ShadowWebView.LoadDataWithBaseURL waitForPage(ModuleActivity activity, String url) {
        ShadowWebView.LoadDataWithBaseURL[] page = {null};
        waitFor(url, () -> activity.getCurrentFragment() != null && activity.getCurrentFragment().webView != null
                && (page[0] = shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL()) != null
                && url.equals(page[0].baseUrl));
        return page[0];
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected static Intent nextStartedActivity() {
        Intent[] started = {null};
        waitFor("a started activity",
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }
}
