package app.network2;

import android.content.Context;

import java.io.IOException;

import app.config.AppConfig;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** The app's one OkHttp client, built by NetworkManager. */
public class NetworkClient {
    public static OkHttpClient client;

    public static OkHttpClient getClient() {
        if (client == null) {
            NetworkManager.initNetwork(null);
        }
        return client;
    }

    /** A request for url with the app's user agent, or null when url is not an http(s) URL. */
    public static Request.Builder newRequestBuilder(String url) {
        try {
            return new Request.Builder().url(url).header("User-Agent", AppConfig.getUserAgent());
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static void fetch(String url, Callback callback) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            callback.onFailure(null, new IOException("Not a URL: " + url));
            return;
        }
        getClient().newCall(builder.build()).enqueue(callback);
    }

    /** Runs the request on the calling thread; null when it fails. */
    public static Response execute(Context context, String url) {
        Request.Builder builder = newRequestBuilder(url);
        if (builder == null) {
            return null;
        }
        try {
            return getClient().newCall(builder.build()).execute();
        } catch (IOException e) {
            return null;
        }
    }
}
