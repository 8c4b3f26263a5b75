package app;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;
import app.config.AppConfig;
import app.menu.adapter.UrlRouter;
import app.network2.HelloResponseHandler;
import app.page.header.PageHeaders;
import app.settings.LocationSettings;

import app.network2.NetworkManager;
import app.settings.SiteSettings;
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
        KurogoApplication app = (KurogoApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences(KurogoApplication.SETTINGS, 0).edit()
                .putString(KurogoApplication.SITE_URL_SETTING, server.url()).commit();
        SiteSettings.load();
        // Android creates the manifest's providers at start; Robolectric only on request.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The client is static: one built in an earlier test holds that test's cookie store.
        NetworkManager.clearNetworkState();
        resetStatics();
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
