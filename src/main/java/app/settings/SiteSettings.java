package app.settings;

import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import app.config.AppConfig;
import app.core.settings.Theme;
import app.fragment.SplashFragment;
import app.url.ResolvedLink;
import app.util.StreamUtils;
import modolabs.kurogo.application.KurogoApplication;

/**
 * The current site: its root URL, stored in the app preferences, and what the site told the app,
 * stored in that site's own preferences. Constructing one switches the current site.
 */
public class SiteSettings {
    /** The site's root URL, without a trailing slash. */
    public static String rootUrl;
    /** Names the current site's preferences; derived from the root URL. */
    public static String siteName = "";
    public static String homeUrl;
    public static String authority;
    public static String authFailedUrl;
    public static String device;
    public static String navigationMenuApiHash;
    public static String userMenuApiHash;
    /** Splash screens waiting for the hello request. */
    public static final ArrayList<SplashFragment> listeners = new ArrayList<>();

    private static final Set<String> messagingModules = new LinkedHashSet<>();
    private static final Map<String, Object> cachedSites = new HashMap<>();

    /** Switches to the site at rootUrl and reads what is stored for it. */
    public SiteSettings(String rootUrl) {
        switchTo(rootUrl);
    }

    /** Reads the stored site, or the one the app is set up for. */
    public static void load() {
        switchTo(AppConfig.getAppPreferences().getString("rootUrl", KurogoApplication.getAppUrl()));
    }

    private static void switchTo(String root) {
        rootUrl = StreamUtils.trimSlashes(root, "/");
        siteName = nameFor(rootUrl);
        SharedPreferences prefs = sitePreferences();
        homeUrl = prefs.getString("homeUrl", null);
        authority = prefs.getString("authority", null);
        authFailedUrl = prefs.getString("authFailedUrl", null);
        device = prefs.getString("device", null);
        navigationMenuApiHash = null;
        userMenuApiHash = null;
        messagingModules.clear();
        messagingModules.addAll(prefs.getStringSet("messagingModules", new LinkedHashSet<String>()));
        cachedSites.clear();
    }

    /** The name of the site at this root URL, which names its preferences. */
    public static String nameFor(String root) {
        return root == null ? "" : root.replaceFirst("^[a-z]+://", "").replaceAll("[^A-Za-z0-9.]", "_");
    }

    private static SharedPreferences sitePreferences() {
        return AppConfig.getSitePreferences(siteName);
    }

    /** Stores the current root as the app's site. */
    public static void saveSite() {
        AppConfig.getAppPreferences().edit().putString("rootUrl", rootUrl).apply();
    }

    public static void save() {
        saveSite();
        sitePreferences().edit()
                .putString("homeUrl", homeUrl)
                .putString("authority", authority)
                .putString("authFailedUrl", authFailedUrl)
                .putString("device", device)
                .putStringSet("messagingModules", new LinkedHashSet<>(messagingModules))
                .apply();
    }

    /** Forgets what the current site told the app and goes back to the site the app is set up for. */
    public static void reset() {
        sitePreferences().edit().clear().apply();
        AppConfig.getAppPreferences().edit().remove("rootUrl").apply();
        load();
    }

    public static boolean matches(ResolvedLink link) {
        return link != null && matchesUrl(link.getUrl());
    }

    /** True for the root URL itself and every URL below it. */
    public static boolean matchesUrl(String url) {
        if (url == null || rootUrl == null) {
            return false;
        }
        String trimmed = StreamUtils.trimSlashes(url, "/");
        return trimmed.equals(rootUrl) || url.startsWith(rootUrl + "/");
    }

    public static void setRootUrl(String root) {
        switchTo(root);
    }

    public static void setHomeUrl(String url) {
        homeUrl = url;
    }

    public static void addMessagingModule(String moduleId) {
        messagingModules.add(moduleId);
    }

    private static String getStored(String key) {
        return sitePreferences().getString(key, null);
    }

    private static void setStored(String key, String value) {
        sitePreferences().edit().putString(key, value).apply();
    }

    public static String getStateHash() {
        return getStored("stateHash");
    }

    public static void setStateHash(String value) {
        setStored("stateHash", value);
    }

    public static void loadNavigationMenuApiHash() {
        navigationMenuApiHash = getStored("navigationMenuApiHash");
    }

    public static void setNavigationMenuApiHash(String value) {
        navigationMenuApiHash = value;
        setStored("navigationMenuApiHash", value);
    }

    public static void loadUserMenuApiHash() {
        userMenuApiHash = getStored("userMenuApiHash");
    }

    public static void setUserMenuApiHash(String value) {
        userMenuApiHash = value;
        setStored("userMenuApiHash", value);
    }

    public static String getSiteConfigApiHash() {
        return getStored("siteConfigApiHash");
    }

    public static void setSiteConfigApiHash(String value) {
        setStored("siteConfigApiHash", value);
    }

    /** The count the site last reported, or 0. */
    public static int getUnreadMessageCount() {
        try {
            String count = getStored("unreadMessageCount");
            return TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static void setUnreadMessageCount(String value) {
        setStored("unreadMessageCount", value);
    }

    // The page bridge reports the same four states that page headers carry as hashes.
    public static void setNavigationMenuApiState(String value) {
        setNavigationMenuApiHash(value);
    }

    public static void setUserMenuApiState(String value) {
        setUserMenuApiHash(value);
    }

    public static void setSiteConfigApiState(String value) {
        setSiteConfigApiHash(value);
    }

    public static void setUnreadMessageCountState(String value) {
        setUnreadMessageCount(value);
    }

    /** Cached headers of the navigation groups, by group id. */
    public static Map<String, Object> getCachedSites() {
        return cachedSites;
    }

    public static JSONObject getCachedSiteConfig() {
        return AppConfig.cachedSiteConfig;
    }

    public static String getHomeTitle() {
        JSONObject config = getCachedSiteConfig();
        return config != null ? config.optString("homeTitle", null) : null;
    }

    /** The theme of the site config, or null without one. */
    public static Theme getTheme() {
        JSONObject config = getCachedSiteConfig();
        JSONObject theme = config != null ? config.optJSONObject("theme") : null;
        return theme != null ? Theme.fromJson(theme) : null;
    }
}
