package app.util;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
    /** Removes every leading and trailing occurrence of slash; null stays null. */
    public static String trimSlashes(String value, String slash) {
        if (value == null) {
            return null;
        }
        while (value.startsWith(slash)) {
            value = value.substring(slash.length());
        }
        while (value.endsWith(slash)) {
            value = value.substring(0, value.length() - slash.length());
        }
        return value;
    }

    /** Reads the stream as UTF-8 and closes it; the fallback when it cannot be read. */
    public static String readString(InputStream stream, String fallback) {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | RuntimeException e) {
            return fallback;
        }
    }

    /** The title of the page the WebView shows, or "" without one. */
    public static String getTitle(WebView webView) {
        String title = webView != null ? webView.getTitle() : null;
        return title != null ? title : "";
    }
}
