package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import app.core.page.header.NavMenu;
import modolabs.kurogo.application.KurogoApplication;

/**
 * App-wide configuration: the values the hello request gives, kept in the app preferences, and the
 * configuration loaded from the site server, cached in memory.
 */
public class AppConfig {
    private static final String APP_PREFERENCES = "kurogo_app";
    private static final String SITE_PREFERENCES = "kurogo_site_";
    private static final String KNOWN_SITES = "sites";

    public static JSONObject cachedConfig;
    public static JSONObject cachedSitesConfig;
    public static JSONObject cachedSiteConfig;
    public static NavMenu cachedNavigation;
    public static NavMenu cachedUserMenu;
    public static JSONObject cachedModules;

    public static String version;

    public static SharedPreferences getAppPreferences() {
        return KurogoApplication.instance.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPreferences() {
        return getAppPreferences();
    }

    /** The preferences of a site this app has stored, or null for a site it never stored. */
    public static SharedPreferences getSharedPreferences(String siteId) {
        if (siteId == null || !getAppPreferences().getStringSet(KNOWN_SITES, new HashSet<String>()).contains(siteId)) {
            return null;
        }
        return KurogoApplication.instance.getSharedPreferences(SITE_PREFERENCES + siteId, Context.MODE_PRIVATE);
    }

    /** Marks a site as stored, so that getSharedPreferences answers for it. */
    public static SharedPreferences addSitePreferences(String siteId) {
        Set<String> sites = new HashSet<>(getAppPreferences().getStringSet(KNOWN_SITES, new HashSet<String>()));
        if (sites.add(siteId)) {
            getAppPreferences().edit().putStringSet(KNOWN_SITES, sites).apply();
        }
        return KurogoApplication.instance.getSharedPreferences(SITE_PREFERENCES + siteId, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCurrentSitePreferences() {
        return getSharedPreferences(app.settings.SiteSettings.siteName);
    }

    /** The sites config loaded by ConfigLoader, or null before it has loaded. */
    public static JSONObject getSitesConfig() {
        if (cachedSitesConfig == null) {
            String stored = getAppPreferences().getString("sitesConfig", null);
            if (stored != null) {
                try {
                    cachedSitesConfig = new JSONObject(stored);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return cachedSitesConfig;
    }

    public static void setSitesConfig(String json) throws JSONException {
        cachedSitesConfig = new JSONObject(json);
        getAppPreferences().edit().putString("sitesConfig", json).apply();
    }

    public static void setVersion(String value) {
        version = value;
        getAppPreferences().edit().putString("version", value).apply();
    }

    public static String getAppUrl() {
        return getAppPreferences().getString("appUrl", null);
    }

    public static void setAppUrl(String appUrl) {
        getAppPreferences().edit().putString("appUrl", appUrl).apply();
    }

    public static void setOutboundLinks(String outboundLinks) {
        getAppPreferences().edit().putString("outboundLinks", outboundLinks).apply();
    }

    public static String getStorageDirName() {
        return "kurogo";
    }

    public static String getUserAgent() {
        return WebSettings.getDefaultUserAgent(KurogoApplication.instance) + " KurogoApp/"
                + getAppPreferences().getString("version", "");
    }
}
