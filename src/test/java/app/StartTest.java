package app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.fragment.ContentFragment;
import modolabs.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {
    @Test
    public void startShowsHomePage() {
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
        waitFor("home page", () -> activity.getCurrentFragment() instanceof ContentFragment
                && shadowOf(activity.getCurrentFragment().webView).getLastLoadDataWithBaseURL() != null);
        ContentFragment home = (ContentFragment) activity.getCurrentFragment();
        assertEquals(server.url() + "home", home.url);
        assertTrue(shadowOf(home.webView).getLastLoadDataWithBaseURL().data.contains("<html"));
        assertEquals("Sample Campus Home", activity.getSupportActionBar().getTitle());
    }
}
