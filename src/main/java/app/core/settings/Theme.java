/*
 * Reads the navigation menu's theme from a site config object into plain ints. Colours are parsed
 * with Android's colour parser and sizes are read as ints, each with a fixed default, so a partial
 * or empty object still gives a full theme.
 */
package app.core.settings;

import android.graphics.Color;

import org.json.JSONObject;

/** The site's colours and sizes for the navigation menu. */
public class Theme {
    public int pressedColor;
    public int normalColor;
    public int textSize;
    public int itemBackground;
    public int subtitleColor;
    public int sectionPadding;
    public int backgroundColor;
    public int headingColor;

    /** Reads a theme object of the site config; a missing value keeps the default. */
    public static Theme fromJson(JSONObject json) {
        Theme theme = new Theme();
        theme.pressedColor = color(json, "pressedColor", Color.WHITE);
        theme.normalColor = color(json, "normalColor", Color.BLACK);
        // Sizes are taken as given, with no unit conversion. A numeric string such as "18" also
        // parses.
        theme.textSize = json.optInt("textSize", 16);
        theme.itemBackground = color(json, "itemBackground", Color.WHITE);
        theme.subtitleColor = color(json, "subtitleColor", Color.DKGRAY);
        theme.sectionPadding = json.optInt("sectionPadding", 8);
        theme.backgroundColor = color(json, "backgroundColor", Color.LTGRAY);
        theme.headingColor = color(json, "headingColor", Color.BLACK);
        return theme;
    }

    private static int color(JSONObject json, String name, int fallback) {
        String value = json.optString(name, null);
        // "#FF0000" parses, but a malformed value such as "red1" throws. It then falls back to the
        // default, so one bad colour does not fail the whole theme.
        try {
            return value != null ? Color.parseColor(value) : fallback;
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
