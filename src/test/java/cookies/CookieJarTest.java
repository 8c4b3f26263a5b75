package cookies;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.AppTest;
import app.config.AppConfig;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CookieJarTest extends AppTest {
    @Test
    public void cookieSetByPageGoesBackWithNextRequest() {
        openPage("cookies/set?name=flavor&value=mint");
        assertTrue(CookieManager.getInstance().getCookie(server.url()).contains("flavor=mint"));
        assertEquals("flavor=mint", shadowOf(openPage("cookies/echo").webView).getLastLoadDataWithBaseURL().data);
        CookieItem kept = new CookieItemRepository(AppConfig::getAppPreferences)
                .getItem(HttpUrl.get(server.url() + "cookies/echo"), "flavor");
        assertEquals("flavor=mint; path=/", kept.getSetCookieHeader());
    }

    @Test
    public void unreadableStoredCookiesAreSkipped() throws Exception {
        String good = new CookieItem("site.test/", "sid", "sid=1; path=/").toJson();
        String list = "[\"{}\", \"" + good.replace("\"", "\\\"") + "\"]";
        assertEquals(1, CookieItemData.Companion.fromJson(list).getItems().size());
        assertNull(CookieItemData.Companion.fromJson("{\"not\": \"a list\"}"));
    }
}
