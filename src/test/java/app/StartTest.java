package app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragment.ContentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void startShowsHomePage() {
        startApp();
        ContentFragment home = (ContentFragment) activity.getCurrentFragment();
        // The fragment keeps the home URL in the server's form, with its trailing slash before
        // "home".
        assertEquals(server.url() + "home", home.url);
        assertTrue(shadowOf(home.webView).getLastLoadDataWithBaseURL().data.contains("<html"));
        assertEquals("Sample Campus Home", activity.getSupportActionBar().getTitle());
    }
}
