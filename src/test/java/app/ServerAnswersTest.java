/*
 * Points the app at a MockWebServer to get answers the usual test site does not give: failed or
 * erroneous hello requests, odd content types, a redirect that cannot be followed, server errors,
 * a hello that needs the location, and cached pages refreshed in the background. Before each test
 * the server is started and the app pointed at it, and after each test the server is shut down.
 * Each test queues responses or sets a dispatcher before the app starts. answer routes /api/
 * requests to a fixed hello and sends every other request to the test's function.
 */
package app;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import app.config.AppConfig;
import app.menu.adapter.ModuleNavigator;
import app.network2.NetworkClient;
import app.network2.NetworkInterceptor;
import app.settings.LocationSettings;
import app.settings.SiteSettings;
import modolabs.kurogo.activity.ErrorActivity;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** Answers the stand-in site never gives, from a MockWebServer that is the app's site. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest extends AppTest {
    /**
     * JUnit creates one instance per test, so each test gets a fresh server.
     */
    private final MockWebServer site = new MockWebServer();

    @Before
    public void pointAtMock() throws IOException {
        site.start();
        pointAt(site.url("/").toString());
    }

    @After
    public void stopMock() throws IOException {
        site.shutdown();
    }

    @Test
    public void unsuccessfulHelloOffersRetry() {
        // Both the first hello and the retry that follows OK get a 500.
        site.enqueue(new MockResponse().setResponseCode(500));
        site.enqueue(new MockResponse().setResponseCode(500));
        launchApp();
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_site_switch_failed_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickOk();
        // Pressing OK sends the hello a second time.
        waitFor("hello again", () -> site.getRequestCount() == 2);
    }

    @Test
    public void helloErrorShowsErrorScreen() {
        // A hello whose body is an error object leads to the error screen, which shows its
        // message.
        site.enqueue(new MockResponse().setBody("{\"error\": {\"code\": 3, \"message\": \"Site closed\"}}"));
        launchApp();
        Intent error = nextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Site closed", error.getStringExtra(ErrorActivity.EXTRA_MESSAGE));
    }

    /** The site answers the hello itself and every other request through pages. */
    private void answer(Function<RecordedRequest, MockResponse> pages) {
        String root = site.url("/").toString();
        // The hello names the server root as rootURL and root plus home as homeURL, and it lists
        // two modules, only alerts having a parentId.
        MockResponse hello = new MockResponse().setBody("{\"rootURL\": \"" + root + "\", \"homeURL\": \"" + root + "home\", \"modules\": ["
                + "{\"id\": \"alerts\", \"parentId\": \"kurogo_messaging\"}, {\"id\": \"map\"}]}");
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path under /api/ gets the same hello, so a repeated hello is answered
                // alike.
                return request.getPath().startsWith("/api/") ? hello : pages.apply(request);
            }
        });
    }

    @Test
    public void helloRegistersOnlyMessagingModules() {
        answer(request -> new MockResponse().setBody("home"));
        startApp();
        // Of alerts, whose parentId is kurogo_messaging, and map, which has none, only alerts is
        // stored in messagingModules.
        assertEquals(Set.of("alerts"), AppConfig.getSitePreferences(SiteSettings.siteName).getStringSet("messagingModules", null));
    }

    @Test
    public void imageWithTypeParameterIsShown() {
        // The content type carries a name parameter after the media type, and the body is four
        // bytes.
        answer(request -> new MockResponse().setHeader("Content-Type", "image/png; name=logo.png")
                .setBody(new Buffer().write(new byte[] {(byte) 0x89, 'P', 'N', 'G'})));
        startApp();
        // The four bytes come back as a base64 data URI inside an img tag.
        assertEquals("<img src=\"data:image/jpeg;base64,iVBORw==\n\" />",
                shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void redirectThatCannotBeFollowedShowsErrorScreen() {
        // /home redirects to /gone, whose connection drops after the request, so the redirect
        // cannot complete.
        answer(request -> "/home".equals(request.getPath()) ? new MockResponse().setResponseCode(302).setHeader("Location", "/gone")
                : "/gone".equals(request.getPath()) ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                : new MockResponse().setResponseCode(404));
        launchApp();
        assertEquals(ErrorActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void errorAnswerShowsGenericErrorToast() {
        answer(request -> new MockResponse().setResponseCode(503));
        launchApp();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        // The toast joins the generic error and the status message with a newline, and
        // MockWebServer gives a 503 the message Server Error.
        assertEquals(activity.getString(R.string.generic_error_description) + "\nServer Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helloNeedingTheLocationRunsAgainWithIt() {
        MockResponse needsLocation = new MockResponse().setBody("{\"error\": {\"code\": 9, \"message\": \"Location required\"}}");
        answer(request -> new MockResponse().setBody("home"));
        // Keeps the dispatcher installed by answer and wraps it, so the hello is refused until it
        // carries a location.
        Dispatcher withLocation = site.getDispatcher();
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // A hello without a lat query parameter gets the error, and once the app sends its
                // location the normal answers follow.
                boolean located = request.getRequestUrl().queryParameter("lat") != null;
                return request.getPath().startsWith("/api/") && !located ? needsLocation : withLocation.dispatch(request);
            }
        });
        // Permission is granted and GPS enabled with a last known location, so the app has a
        // location to send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.36);
        here.setLongitude(-71.06);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startApp();
        // The location the app stored is the one given to GPS.
        assertEquals(42.36, LocationSettings.location.getLatitude(), 0);
    }

    @Test
    public void cachedPageIsRefreshedInTheBackground() throws Exception {
        answer(request -> {
            switch (request.getPath()) {
                // The first request has no If-None-Match and caches v1 for 600 seconds with an
                // ETag, and a revalidation sends the ETag back and gets v2 with the page refresh
                // headers.
                case "/home":
                    // The refresh of the cached page brings content that replaces it on screen.
                    return request.getHeader("If-None-Match") == null
                            ? new MockResponse().setBody("v1").setHeader("ETag", "\"v1\"").setHeader("Cache-Control", "max-age=600")
                            : new MockResponse().setBody("v2").setHeader("X-Kurogo-Page-RefreshOnReturn", "1")
                                    .setHeader("X-Kurogo-Page-AutoRefreshStale", "0");
                case "/unchanged":
                    return new MockResponse().setResponseCode(304);
                default:
                    return new MockResponse().setResponseCode(401);
            }
        });
        startApp();
        ModuleNavigator.loadUrl(activity, SiteSettings.rootUrl + "/home");
        // The wait succeeds only once v2 has replaced v1 in the WebView.
        waitFor("refreshed page", () -> "v2".equals(shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL().data));

        // A refresh answered 304 or 401 ends as an exception, not as a page.
        Map<String, String> tags = new HashMap<>(Map.of("backgroundRequest", "true"));
        // FORCE_NETWORK sends each request to the server, and the map tagged under Object.class
        // marks the call as backgroundRequest.
        Request.Builder refresh = new Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).tag(Object.class, tags);
        // /unchanged answers 304, which ends as an IOException with this message.
        assertEquals("Cache is up to date", assertThrows(IOException.class,
                () -> NetworkClient.getClient().newCall(refresh.url(site.url("/unchanged")).build()).execute()).getMessage());
        // /private falls to the default 401, which ends as UnauthorizedException.
        assertThrows(NetworkInterceptor.UnauthorizedException.class,
                () -> NetworkClient.getClient().newCall(refresh.url(site.url("/private")).build()).execute());
    }
}
