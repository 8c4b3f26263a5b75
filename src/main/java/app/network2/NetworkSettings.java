package app.network2;

public class NetworkSettings {
    /** The site id that a site switch link named. */
    public static String siteId;
}
