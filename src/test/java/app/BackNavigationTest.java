/*
 * Checks how the back button moves through site pages: one page at a time, to a parent that a link
 * names, and past a page shown inline in the fragment that opened it. Each test opens pages with
 * open and pops them with back, and each step waits until the expected address has loaded.
 */
package app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fragment.ContentFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class BackNavigationTest extends AppTest {
    /**
     * Taps the site link for path and blocks until that page has loaded, so the next step starts
     * from it.
     */
    private void open(String path) {
        tap(server.url() + path);
        waitForPage(server.url() + path);
    }

    private void back(String path) {
        activity.onBackPressed();
        waitForPage(server.url() + path);
    }

    @Test
    public void backWalksBackOnePageAtATimeToHome() {
        startApp();
        open("about");
        open("about/staff");
        open("about/staff/contact");
        back("about/staff");
        back("about");
        back("home");
        // After three backs only one entry is left on the fragment back stack.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void backGoesToTheParentTheLinkNames() {
        startApp();
        open("about");
        // The parent is URL-encoded twice (%252F), and back lands on about/staff, not on about,
        // which was opened before it.
        open("about/staff/contact?_kgourl_navparent=about%252Fstaff");
        back("about/staff");
        open("news?_kgourl_navparent=site");
        back("home");
    }

    @Test
    public void firstBackOnAPageThatMovedShowsItsOriginalPage() {
        startApp();
        open("about");
        ContentFragment about = (ContentFragment) activity.getCurrentFragment();
        // A page opened with _kgourl_inline leaves the same fragment current instead of pushing a
        // new one.
        open("about/staff?_kgourl_inline=1");
        assertSame(about, activity.getCurrentFragment());
        back("about");
        assertSame(about, activity.getCurrentFragment());
        // Two entries remain, so the inline page added none of its own.
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
        back("home");
    }
}
