/*
 * Checks where the app sends each kind of link. Addresses off the site and other schemes go to
 * outside apps as VIEW intents, and site links load in the app. The browser parameter chooses
 * between an outside and an inside browser, files are downloaded and opened from app storage, and
 * plugin links start a plugin and load the URL it returns. Most tests tap a link after startApp,
 * then either read the next intent the app started through viewed or assertOpened, or wait for the
 * page.
 */
package app;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import app.activity.PluginHostActivity;
import app.deeplink.ActivityPlugin;
import app.deeplink.PluginInfo;
import app.deeplink.PluginService;
import app.deeplink.ServicePlugin;
import app.fragments.BrowserFragment;
import app.fragments.PageFragment;
import app.registry.PluginRegistry;
import app.url.LinkRouter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest extends AppTest {
    @Test
    public void linksOffTheSiteOpenOutsideTheApp() {
        startApp();
        tap("http://example.com/page");
        viewed("http://example.com/page");
        tap("mailto:info@example.com");
        viewed("mailto:info@example.com");
        tap("tel:+15550100");
        viewed("tel:+15550100");
        // A number the page itself navigates to, as from a script, keeps its digits.
        WebView webView = activity.getCurrentFragment().webView;
        // Calls the WebView's client the way a script navigation does, and this too must end in a
        // VIEW intent.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "tel:+15550100");
        viewed("tel:+15550100");
        // A site link tapped after these still loads inside the app.
        tap(server.url() + "about");
        waitForPage(server.url() + "about");
    }

    @Test
    public void webLinksOpenWhereTheirBrowserParameterSays() {
        startApp();
        String offSite = "http://127.0.0.1:" + server.port() + "/about?_kgourl_nativebrowser=";
        tap(offSite + "external_app");
        viewed(offSite + "external_app");
        // _kgourl_externalbrowser=1 sends even a site page outside the app.
        tap(server.url() + "news?_kgourl_externalbrowser=1");
        viewed(server.url() + "news?_kgourl_externalbrowser=1");
        tap(offSite + "internal");
        waitForPage(offSite + "internal");
        assertTrue(activity.getCurrentFragment() instanceof BrowserFragment);
        // internal opened a BrowserFragment, while internal_page opens a PageFragment.
        tap(offSite + "internal_page");
        waitForPage(offSite + "internal_page");
        assertTrue(activity.getCurrentFragment() instanceof PageFragment);
        tap(offSite + "external_embedded");
        // external_embedded also ends in a BrowserFragment, and the wait also requires its
        // WebView's last loaded URL to be this link.
        waitFor("embedded browser", () -> activity.getCurrentFragment() instanceof BrowserFragment
                && (offSite + "external_embedded").equals(shadowOf(activity.getCurrentFragment().webView).getLastLoadedUrl()));
    }

    @Test
    public void aLinkNoAppCanOpenShowsAToast() {
        startApp();
        // checkActivities makes starting an activity fail when no app matches the intent, so the
        // unknown scheme reaches the app's no-handler path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap("unknown-scheme:thing");
        assertEquals(activity.getString(R.string.error_no_app_to_handle_file_type), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void documentsAndCalendarsDownloadAndOpen() throws Exception {
        startApp();
        tap(server.url() + "files/sample.pdf");
        assertOpened("application/pdf", "sample.pdf");
        // The webcal link points at a file on the same server, and it is downloaded and opened
        // with type text/calendar.
        tap("webcal://localhost:" + server.port() + "/files/events.ics");
        assertOpened("text/calendar", "events.ics");
    }

    @Test
    public void typeOfAPageRequestIsReadOnAConnectionThatIsThenClosed() throws Exception {
        startApp();
        WebView webView = activity.getCurrentFragment().webView;
        // A bare socket acts as the page's server: it reads the request, sends a two-byte text
        // body, and then reads again.
        try (ServerSocket peer = new ServerSocket(0)) {
            CompletableFuture<Integer> afterAnswer = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = peer.accept()) {
                    socket.getInputStream().read(new byte[4096]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    socket.setSoTimeout(5000);
                    // read returns -1 once the app closes its end, and a connection left open
                    // would hit the 5000 ms timeout and fail the future instead.
                    return socket.getInputStream().read();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            Uri page = Uri.parse("http://127.0.0.1:" + peer.getLocalPort() + "/page");
            // The call's return value is not checked; only what the socket saw afterwards counts.
            shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, new WebResourceRequest() {
                public Uri getUrl() { return page; }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public Map<String, String> getRequestHeaders() { return Map.of(); }
            });
            // The app closed its end after reading the type.
            assertEquals(-1, (int) afterAnswer.get());
        }
    }

    /** Asserts that the next activity the app started is a VIEW of uri. */
    private static void viewed(String uri) {
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
    }

    /**
     * Checks that the next intent opens the downloaded copy: its type, its bytes matching the file
     * under stubs/site/files, and a content URI under downloads in place of a file path.
     */
    private void assertOpened(String type, String name) throws Exception {
        Intent intent = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(type, intent.getType());
        // Downloads are written under the activity's files directory, in downloads/name.
        File file = new File(activity.getFilesDir(), "downloads/" + name);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/site/files/" + name)), Files.readAllBytes(file.toPath()));
        assertEquals("content://modolabs.kurogo.files/downloads/" + name, intent.getData().toString());
    }

    @Test
    public void aPluginLinkStartsThePluginAndOpensTheUrlItReturns() {
        Application app = RuntimeEnvironment.getApplication();
        PluginService service = Robolectric.setupService(PluginService.class);
        // Binding to the plugin service's component returns the in-process service's binder, so
        // the app reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PluginService.class), service.onBind(null));
        startApp();
        tap("kgonative://plugin/sample");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(45, started.requestCode);
        // The plugin activity is built from the exact intent the app started, and it then finishes
        // with a site URL as its result.
        PluginHostActivity plugin = Robolectric.buildActivity(PluginHostActivity.class, started.intent).setup().get();
        assertTrue(ActivityPlugin.finishWithUrl(plugin, LinkRouter.resolver.resolve(server.url() + "about")));
        // Passing the plugin's result code and intent back to the activity makes it load the
        // returned URL.
        shadowOf(activity).receiveResult(started.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        waitForPage(server.url() + "about");
        PluginInfo servicePlugin = PluginRegistry.find(LinkRouter.resolver.resolve("kgonative://plugin/sample-service"));
        // A service plugin found in the registry holds the service instance bound above.
        assertSame(service, ((ServicePlugin) servicePlugin).service);
        // A page's bridge command opens the same plugin through its launcher.
        tap("kgobridge://plugin?name=sample");
        assertEquals(PluginHostActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
