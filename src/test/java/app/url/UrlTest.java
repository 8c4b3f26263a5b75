package app.url;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.fragment.ContentFragment;
import app.menu.adapter.UrlRouter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UrlTest {
    @Test
    public void addParamsAppendsEveryValue() {
        MutableUrl url = (MutableUrl) LinkRouter.resolver.resolve("http://site.test/news?a=1");
        url.addParam("a", "2");
        Map<String, List<String>> params = new LinkedHashMap<>();
        params.put("b", Arrays.asList("x y", "z"));
        params.put("c", Collections.emptyList());
        url.addParams(params);
        assertEquals("http://site.test/news?a=1&a=2&b=x%20y&b=z", url.getUrl());
        assertEquals(Arrays.asList("1", "2"), url.getQueryParams().get("a"));

        // A URL that could not be parsed stays without one.
        MutableUrl blank = new MutableUrl(" ", () -> "", () -> "");
        blank.addParam("a", "1");
        blank.addParams(params);
        assertNull(blank.getUrl());
    }

    @Test
    public void unescapeDecodesEscapeRunsTogether() {
        assertEquals("café au lait 100%", new QuerySanitizer().unescape("caf%C3%A9+au+lait%20100%"));
    }

    @Test
    public void originalUrlUnchangedIgnoresOnlyFragment() {
        assertTrue(unchanged("http://site.test/news?a=1", "http://site.test/news?a=1#top"));
        assertFalse(unchanged("http://site.test/news?a=1", "http://site.test/news?a=2"));
        assertFalse(unchanged("http://site.test/news", "http://site.test/events"));
    }

    private static boolean unchanged(String originalUrl, String lastUrl) {
        ContentFragment fragment = new ContentFragment();
        fragment.originalUrl = originalUrl;
        fragment.lastUrl = lastUrl;
        return UrlRouter.isOriginalUrlUnchanged(fragment);
    }
}
