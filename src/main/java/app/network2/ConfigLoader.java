/*
 * Fetches {root}/sites.json synchronously through NetworkClient.execute and hands a successful
 * body's text to AppConfig.setSitesConfig. Failures are only logged. Because the request blocks,
 * run belongs off the main thread.
 */
package app.network2;

import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

import app.config.AppConfig;
import app.settings.SiteSettings;
import okhttp3.Response;
import modolabs.kurogo.application.KurogoApplication;

/** Loads the list of sites from the current site's server, on the calling thread. */
public class ConfigLoader implements Runnable {
    private static final String TAG = ConfigLoader.class.getSimpleName();

    @Override
    public void run() {
        Response response = NetworkClient.execute(KurogoApplication.instance, SiteSettings.rootUrl + "/sites.json");
        // Null means the URL was not valid or the request threw an IOException.
        if (response == null) {
            Log.w(TAG, "no sites config");
            return;
        }
        try {
            if (response.isSuccessful() && response.body() != null) {
                AppConfig.setSitesConfig(response.body().string());
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "bad sites config: " + e);
        } finally {
            // Once a response exists, it is closed on every path, including unsuccessful codes.
            response.close();
        }
    }
}
