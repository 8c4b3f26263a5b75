package app;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.config.AppConfig;
import app.fragment.SplashFragment;
import app.network2.ConfigLoader;
import app.network2.NetworkClient;
import app.settings.SiteSettings;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SiteSwitchTest extends AppTest {
    @Test
    public void aSiteSwitchLinkSwitchesToTheSiteInTheSitesConfig() {
        startApp();
        // The _kgourl_siteswitch parameter turns the tap into a switch to the site named "other",
        // whose home page then loads.
        tap(otherSite() + "?_kgourl_siteswitch=other");
        waitForPage(otherSite() + "home");
        // rootUrl has no trailing slash while server.url() ends with one, so "/" is added before
        // comparing.
        assertEquals(otherSite(), SiteSettings.rootUrl + "/");
        assertEquals(SiteSettings.rootUrl, AppConfig.getAppPreferences().getString("rootUrl", null));
    }

    /** The stand-in's second site, beside the first. */
    private String otherSite() {
        // Swaps the "/main/" path segment of the server URL for "/other/", so ".../main/" becomes
        // ".../other/".
        return server.url().replace("/main/", "/other/");
    }

    @Test
    public void aSiteSwitchThatFailsShowsItsDialog() throws Exception {
        startApp();
        String root = SiteSettings.rootUrl;
        // A sites config with no sites, so the switch tapped next finds no target.
        AppConfig.setSitesConfig("{}");
        tap(otherSite() + "?_kgourl_siteswitch=" + SiteSettings.siteName);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.error_site_switch_failed_description),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed switch leaves the site in use unchanged.
        assertEquals(root, SiteSettings.rootUrl);
    }

    @Test
    public void resetServerClearsTheSettingsAndStartsOver() {
        startApp();
        new ConfigLoader().run();
        // Saves settings for the other site, so the "other" preferences hold data for the reset to
        // clear, then builds settings for the first site again.
        new SiteSettings(otherSite());
        SiteSettings.save();
        new SiteSettings(server.url());
        SharedPreferences other = AppConfig.getSharedPreferences("other");
        // Kept to show that the reset replaces the client with a new instance.
        OkHttpClient client = NetworkClient.client;
        tap("kgonative://resetserver");
        assertFalse(AppConfig.getAppPreferences().contains("rootUrl"));
        assertNull(AppConfig.getCurrentSitePreferences());
        assertTrue(other.getAll().isEmpty());
        assertNotSame(client, NetworkClient.client);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG));
        // the splash asks for the location before the hello
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting the request lets the splash go on to load the site and its home page.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        waitForPage(server.url() + "home");
        assertEquals(SiteSettings.rootUrl, AppConfig.getAppPreferences().getString("rootUrl", null));
    }
}
