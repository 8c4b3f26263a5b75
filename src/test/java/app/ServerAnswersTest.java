package app;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.network2.NetworkClient;
import app.network2.NetworkInterceptor;
import modolabs.kurogo.activity.ErrorActivity;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

/** Answers the stand-in site never gives, from a MockWebServer that is the app's site. */
@RunWith(RobolectricTestRunner.class)
public class ServerAnswersTest extends AppTest {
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
        site.enqueue(new MockResponse().setResponseCode(500));
        site.enqueue(new MockResponse().setResponseCode(500));
        launchApp();
        waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_site_switch_failed_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        clickOk();
        waitFor("hello again", () -> site.getRequestCount() == 2);
    }

    @Test
    public void helloErrorShowsErrorScreen() {
        site.enqueue(new MockResponse().setBody("{\"error\": {\"code\": 3, \"message\": \"Site closed\"}}"));
        launchApp();
        Intent error = nextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Site closed", error.getStringExtra(ErrorActivity.EXTRA_MESSAGE));
    }

    @Test
    public void errorAnswerShowsGenericErrorToast() {
        String root = site.url("/").toString();
        MockResponse hello = new MockResponse().setBody("{\"rootURL\": \"" + root + "\", \"homeURL\": \"" + root + "home\"}");
        site.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/api/") ? hello : new MockResponse().setResponseCode(503);
            }
        });
        launchApp();
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.generic_error_description) + "\nServer Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cachedPageIsRefreshedInTheBackground() throws Exception {
        String url = site.url("/page").toString();
        site.enqueue(new MockResponse().setBody("page").setHeader("ETag", "\"v1\"").setHeader("Cache-Control", "max-age=600"));
        site.enqueue(new MockResponse().setResponseCode(304));
        site.enqueue(new MockResponse().setResponseCode(304));
        site.enqueue(new MockResponse().setResponseCode(401));
        NetworkClient.execute(RuntimeEnvironment.getApplication(), url).body().string();
        assertNotNull(NetworkClient.execute(RuntimeEnvironment.getApplication(), url).cacheResponse());
        site.takeRequest();
        assertEquals("\"v1\"", site.takeRequest(10, TimeUnit.SECONDS).getHeader("If-None-Match"));

        // A refresh answered 304 or 401 ends as an exception, not as a page.
        Map<String, String> tags = new HashMap<>(Map.of("backgroundRequest", "true"));
        Request refresh = new Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK).tag(Object.class, tags).build();
        assertEquals("Cache is up to date",
                assertThrows(IOException.class, () -> NetworkClient.getClient().newCall(refresh).execute()).getMessage());
        assertThrows(NetworkInterceptor.UnauthorizedException.class, () -> NetworkClient.getClient().newCall(refresh).execute());
    }
}
