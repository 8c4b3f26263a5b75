package app.core.network2;

import app.auth.Credentials;

/** Network values the app starts with. */
public final class NetworkDefaults {
    /** Credentials for the site's HTTP authentication; null when the app has none. */
    public static Credentials defaultCredentials;

    private NetworkDefaults() {
    }
}
