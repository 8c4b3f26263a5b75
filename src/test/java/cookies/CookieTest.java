package cookies;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CookieTest {
    @Test
    public void storedCookiesAreFoundByHostRootThenPathPrefix() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("cookies", 0);
        HttpUrl news = HttpUrl.get("http://site.test/news/today");
        CookieItemRepository repository = new CookieItemRepository(() -> prefs);
        repository.addItem(CookieItem.Companion.fromCookie(Cookie.parse(news, "sid=news; Path=/news")));
        repository.addItem(CookieItem.Companion.fromCookie(Cookie.parse(news, "sid=old; Path=/")));
        repository.addItem(CookieItem.Companion.fromCookie(Cookie.parse(news, "sid=root; Path=/")));
        repository.addItem(CookieItem.Companion.fromCookie(Cookie.parse(news, "tok=t; Path=/news")));

        // A new repository reads the items back from their JSON.
        repository = new CookieItemRepository(() -> prefs);
        assertEquals("sid=root; path=/", repository.getItem(news, "sid").getSetCookieHeader());
        assertEquals("site.test/news", repository.getItem(news, "tok").getDomainAndPath());
        assertNull(repository.getItem(HttpUrl.get("http://site.test/events"), "tok"));
    }
}
