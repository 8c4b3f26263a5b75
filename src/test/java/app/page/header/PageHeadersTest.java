package app.page.header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageHeadersTest {
    @Test
    public void headersOfAResponseAreStoredForItsUrl() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse()
                    .addHeader("X-Kurogo-Page-Title", "Campus%20News")
                    .addHeader("x-kurogo-page-pulltorefresh", "1")
                    .addHeader("X-Kurogo-Page-RefreshOnReturn", "yes"));
            String url = server.url("/news").toString();
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                PageHeaders.storeForUrl(response, url);
            }
            PageHeaders headers = PageHeaders.getCached(url);
            assertEquals("Campus News", headers.pageTitle);
            assertTrue(headers.pullToRefresh);
            assertFalse(headers.refreshOnReturn);
        }
    }
}
