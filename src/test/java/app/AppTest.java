package app;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.AppConfig;
import app.fragment.ContentFragment;
import app.menu.adapter.ModuleNavigator;
import app.menu.adapter.UrlRouter;
import app.network2.HelloResponseHandler;
import app.network2.NetworkManager;
import app.page.header.PageHeaders;
import app.settings.LocationSettings;
import app.settings.SiteSettings;
import app.web.JsBridge;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;
import stubs.SiteServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in site server, points the app's site setting at it, and works the app as a user would. */
public abstract class AppTest {
    protected SiteServer server;
    protected ModuleActivity activity;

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
        // The one LocalBroadcastManager would still hold the receivers of earlier tests' activities.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the app's activity, as the launcher does. */
    protected void launchApp() {
        activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
    }

    /** Starts the app and waits for the home page of its site. */
    protected void startApp() {
        String home = SiteSettings.rootUrl + "/home";
        launchApp();
        waitForPage(home);
    }

    /** Opens a page of the stand-in site, starting the app first if it is not up, and returns it once shown. */
    protected ContentFragment openPage(String path) {
        if (activity == null) {
            startApp();
        }
        ModuleNavigator.loadUrl(activity, server.url() + path);
        waitForPage(server.url() + path);
        return (ContentFragment) activity.getCurrentFragment();
    }

    /** A tap on a link in the page on screen: the page's script hands its URL to the bridge. */
    protected void tap(String url) {
        ((JsBridge) shadowOf(activity.getCurrentFragment().webView).getJavascriptInterface("KgoBridge")).customLinkClick(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the page on screen shows what the app loaded for url and returns that. */
    protected ShadowWebView.LoadDataWithBaseURL waitForPage(String url) {
        return waitForPage(url, url::equals);
    }

    /** Waits until the page on screen shows what the app loaded for a URL that matches. */
    protected ShadowWebView.LoadDataWithBaseURL waitForPage(String what, Predicate<String> matches) {
        ShadowWebView.LoadDataWithBaseURL[] page = {null};
        waitFor(what, () -> activity.getCurrentFragment() != null && activity.getCurrentFragment().webView != null
                && (page[0] = shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL()) != null
                && matches.test(page[0].baseUrl));
        return page[0];
    }

    /** Waits for the app to start an activity and returns its intent. */
    protected static Intent nextStartedActivity() {
        Intent[] started = {null};
        waitFor("a started activity",
                () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Clicks the positive button of the dialog on screen. */
    protected static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
