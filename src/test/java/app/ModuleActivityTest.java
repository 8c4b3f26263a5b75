/*
 * Starts ModuleActivity on its own, without the AppTest helpers, and checks the theme from its
 * manifest entry, its content frame, and that the layout's toolbar is the support action bar.
 */
package app;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import modolabs.kurogo.activity.ModuleActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ModuleActivityTest {
    @Test
    public void startsWithThemeAndLayout() throws Exception {
        // A saved state skips the hello request, so only the screen itself is set up.
        ModuleActivity activity = Robolectric.buildActivity(ModuleActivity.class).setup(new Bundle()).get();
        assertEquals(R.style.AppTheme, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        assertNotNull(activity.findViewById(R.id.content_frame));
        assertSame(activity.findViewById(R.id.toolbar), activity.getToolbar());
        // Because the toolbar is the action bar, a title set through the action bar shows on the
        // toolbar.
        activity.getSupportActionBar().setTitle("Events");
        assertEquals("Events", activity.getToolbar().getTitle());
    }
}
