package app.network2;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import app.config.AppConfig;
import app.core.page.header.NavMenu;
import app.settings.SiteSettings;
import modolabs.kurogo.application.KurogoApplication;
import okhttp3.Response;

/** Loads the site config (the menu's theme) and the navigation menu of the current site, on the calling thread. */
public class NavigationLoader implements Runnable {
    private static final String TAG = NavigationLoader.class.getSimpleName();

    @Override
    public void run() {
        AppConfig.cachedSiteConfig = fetch("/siteconfig.json");
        JSONObject navigation = fetch("/navigation.json");
        AppConfig.cachedNavigation = navigation != null ? NavMenu.fromJson(navigation) : null;
    }

    /** The JSON object at path below the site root, or null. */
    private static JSONObject fetch(String path) {
        Response response = NetworkClient.execute(KurogoApplication.instance, SiteSettings.rootUrl + path);
        if (response == null) {
            Log.w(TAG, "no answer for " + path);
            return null;
        }
        try {
            return response.isSuccessful() && response.body() != null ? new JSONObject(response.body().string()) : null;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "bad " + path + ": " + e);
            return null;
        } finally {
            response.close();
        }
    }
}
