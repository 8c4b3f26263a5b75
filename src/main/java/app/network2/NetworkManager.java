package app.network2;

import android.webkit.CookieManager;

import java.io.File;
import java.io.IOException;

import app.config.AppConfig;
import cookies.CookieItemRepository;
import cookies.WebViewCookieJar;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;
import okhttp3.Cache;
import okhttp3.OkHttpClient;

/** Builds and drops the app's HTTP client, its disk cache and its cookies. */
public class NetworkManager {
    private static final long CACHE_SIZE = 10L * 1024 * 1024;

    /**
     * Redirects are left to NetworkInterceptor, which follows them itself; cookies come from and go
     * to the WebView's cookie store, so pages and requests share one login.
     */
    public static synchronized void initNetwork(ModuleActivity activity) {
        if (NetworkClient.client != null) {
            return;
        }
        File cacheDir = new File(KurogoApplication.instance.getCacheDir(), "http");
        NetworkClient.client = new OkHttpClient.Builder()
                .addInterceptor(new NetworkInterceptor())
                .cache(new Cache(cacheDir, CACHE_SIZE))
                .cookieJar(new WebViewCookieJar(CookieManager.getInstance(), new CookieItemRepository(AppConfig::getAppPreferences)))
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /** Drops the client with its cached pages and the stored cookies. */
    public static synchronized void clearNetworkState() {
        if (NetworkClient.client != null && NetworkClient.client.cache() != null) {
            try {
                NetworkClient.client.cache().evictAll();
            } catch (IOException e) {
                // the cache is rebuilt anyway
            }
        }
        NetworkClient.client = null;
        CookieManager.getInstance().removeAllCookies(null);
    }
}
