package app.settings;

import android.location.Location;

import app.config.AppConfig;

public class LocationSettings {
    /** Whether the site asks for the device location to be sent continuously. */
    public static boolean continuousGeolocation;
    /** The device location the hello request sends; null when unknown. */
    public static Location location;

    public static void setContinuousGeolocation(boolean value) {
        continuousGeolocation = value;
        AppConfig.getAppPreferences().edit().putBoolean("continuousGeolocation", value).apply();
    }
}
