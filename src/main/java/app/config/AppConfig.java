package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.page.header.NavMenu;
import app.settings.SiteSettings;
import app.util.StreamUtils;
import app.util.UriUtils;
import modolabs.kurogo.application.KurogoApplication;

/**
 * App-wide configuration: the values the hello request gives, kept in the app preferences, and the
 * configuration loaded from the site server, cached in memory.
 */
public class AppConfig {
    private static final String APP_PREFERENCES = "kurogo_app";
    private static final String SITE_PREFERENCES = "kurogo_site_";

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

    /**
     * The preferences of a site, or null while nothing is stored for it. siteId is a site of the
     * sites config, found by the name of its root URL, or else a site name.
     */
    public static SharedPreferences getSharedPreferences(String siteId) {
        if (siteId == null) {
            return null;
        }
        JSONObject sites = getSitesConfig() != null ? getSitesConfig().optJSONObject("sites") : null;
        JSONObject site = sites != null ? sites.optJSONObject(siteId) : null;
        String name = site != null && site.has("rootURL")
                ? SiteSettings.nameFor(StreamUtils.trimSlashes(UriUtils.normalize(site.optString("rootURL")), "/")) : siteId;
        SharedPreferences prefs = getSitePreferences(name);
        return prefs.getAll().isEmpty() ? null : prefs;
    }

    /** The preferences of the site with this name, stored or not. */
    public static SharedPreferences getSitePreferences(String siteName) {
        return KurogoApplication.instance.getSharedPreferences(SITE_PREFERENCES + siteName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getCurrentSitePreferences() {
        return getSharedPreferences(SiteSettings.siteName);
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
