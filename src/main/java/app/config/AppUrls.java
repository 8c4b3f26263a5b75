package app.config;

/** The prefix of links that the app opens itself instead of showing them as pages. */
public final class AppUrls {
    public static final String appUrl = "kgoapp://";
    public static final String baseUrl = appUrl;
    public static final String APP_URL_PREFIX = appUrl;

    private AppUrls() {
    }
}
