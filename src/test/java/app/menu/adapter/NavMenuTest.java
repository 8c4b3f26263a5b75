package app.menu.adapter;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.AppTest;
import app.R;
import app.config.AppConfig;
import app.core.page.header.NavMenu;
import app.fragment.SplashFragment;
import app.url.ResolvedLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavMenuTest extends AppTest {
    /**
     * A TextView that is not VISIBLE reads as null, so a hidden subtitle compares as null rather
     * than as its old text.
     */
    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void menuShowsSiteNavigationAndOpensPickedItem() {
        startApp();
        ListView menu = activity.findViewById(R.id.left_drawer_list);
        // Six child views in the drawer, with the Reload footer last at index 5.
        assertEquals(6, menu.getChildCount());
        // The untitled first section has no title row; "Main" gets one.
        assertEquals("Home", text(menu.getChildAt(0), R.id.navmenuItemTitle));
        assertEquals("Main", ((TextView) menu.getChildAt(1)).getText().toString());
        View news = menu.getChildAt(2);
        assertEquals("Campus headlines", text(news, R.id.navmenuItemSubtitle));
        // The News title is tinted #1a3c6e; the item built without site config in the last test
        // stays black.
        assertEquals(Color.parseColor("#1a3c6e"), ((TextView) news.findViewById(R.id.navmenuItemTitle)).getCurrentTextColor());
        ImageView icon = news.findViewById(R.id.navmenuItemIcon);
        waitFor("icon", () -> {
            // Picasso hands its results over after a short delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return icon.getDrawable() != null;
        });
        assertEquals("Reload", ((TextView) menu.getChildAt(5)).getText().toString());

        // Position 2 is the News row; clicking it loads /news and sets the action bar title.
        shadowOf(menu).performItemClick(2);
        waitForPage(server.url() + "news");
        assertEquals("News", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void footerRowReloadsSite() {
        startApp();
        ListView menu = activity.findViewById(R.id.left_drawer_list);
        // Events is opened first, so reloading is seen to return to home rather than staying on
        // the page shown.
        shadowOf(menu).performItemClick(3);
        waitForPage(server.url() + "events");
        // The last child is the footer row; its click brings back the splash before home loads
        // again.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG));
        waitForPage(server.url() + "home");
    }

    @Test
    public void untitledAndEmptySectionsWithoutThemeOrDrawer() throws Exception {
        // With no cached site config there is nothing to style the rows, so titles keep the
        // default black.
        AppConfig.cachedSiteConfig = null;
        NavMenu navMenu = NavMenu.fromJson(new JSONObject("{\"sections\": ["
                + "{\"title\": null, \"items\": [{\"title\": \"A\", \"url\": \"a\"}]},"
                + "{\"title\": \"Empty\", \"items\": []},"
                + "{\"title\": null, \"items\": [{\"title\": \"B\", \"subtitle\": \"b\", \"url\": \"b\"}]}]}"));
        NavMenuAdapter navigation = new NavMenuAdapter(navMenu, false);
        // Wraps the navigation adapter and adds one footer row, whose item is the string "footer",
        // after the navigation rows.
        ListAdapter adapter = new MenuFooterAdapter(navigation, 2, R.layout.navmenu_footer, "footer", () -> null);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        // Four rows: A, a spacer for the third section, B and the footer; the first untitled
        // section gets no title row and the empty section gets none.
        assertEquals(4, adapter.getCount());
        // Three view types: items, spacers (type 1) and the footer (type 2).
        assertEquals(3, adapter.getViewTypeCount());
        // A later untitled section is a spacer row; the empty section is left out.
        assertEquals("", adapter.getItem(1));
        assertEquals(1, adapter.getItemViewType(1));
        assertEquals(View.class, adapter.getView(1, null, parent).getClass());
        assertEquals("footer", adapter.getItem(3));
        assertEquals(2, adapter.getItemViewType(3));

        View a = adapter.getView(0, null, parent);
        // The row's tag is its resolved link, where the relative "a" becomes server.url() + "a".
        assertEquals(server.url() + "a", ((ResolvedLink) a.getTag()).getUrl());
        assertNull(a.getTag(R.id.left_drawer_list));
        // An item with no icon hides the icon view, and with no subtitle its subtitle reads as
        // null.
        assertEquals(View.GONE, a.findViewById(R.id.navmenuItemIcon).getVisibility());
        assertNull(text(a, R.id.navmenuItemSubtitle));
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.navmenuItemTitle)).getCurrentTextColor());
        // A recycled row shows the next item.
        assertSame(a, adapter.getView(2, a, parent));
        assertEquals("b", text(a, R.id.navmenuItemSubtitle));
    }
}
