/*
 * Single operation for plugins started from a host activity with a URI.
 */
package app.deeplink;

import android.app.Activity;

public interface PluginLauncher {
    void launch(Activity activity, String uri);
}
