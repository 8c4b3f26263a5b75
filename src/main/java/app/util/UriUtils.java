package app.util;

import android.net.Uri;

import java.util.Locale;

public class UriUtils {
    /**
     * The URL's scheme, host and path only, with scheme and host in lower case and a default port
     * left out. A string that is not a URL is returned as it is.
     */
    public static String normalize(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        if (uri.getScheme() == null || uri.getHost() == null) {
            return url;
        }
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        String path = uri.getPath() != null ? uri.getPath() : "";
        return scheme + "://" + getHostAndPort(uri) + path;
    }

    /** Paths the site marks as outside the app; they open in the browser. */
    public static boolean isExternalPath(String path) {
        return path != null && (path.startsWith("/external/") || path.endsWith("/external"));
    }

    /** "host" or "host:port", without a port that is the scheme's default. */
    public static String getHostAndPort(Uri uri) {
        String host = uri.getHost() != null ? uri.getHost().toLowerCase(Locale.ROOT) : "";
        int port = uri.getPort();
        boolean defaultPort = port == -1 || ("http".equalsIgnoreCase(uri.getScheme()) && port == 80)
                || ("https".equalsIgnoreCase(uri.getScheme()) && port == 443);
        return defaultPort ? host : host + ":" + port;
    }
}
