/*
 * Describes a plugin backed by an activity and passes URLs between that activity and its host.
 * launch starts the plugin activity for a result. The static finish methods end a plugin host
 * activity and hand a URL back as result data under the key "url". finishWithUrl first looks the
 * URL up in PluginRegistry and declines when the URL maps to the activity already showing.
 */
package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.activity.PluginHostActivity;
import app.registry.PluginRegistry;
import app.url.ResolvedLink;

import modolabs.kurogo.activity.ModuleActivity;

public class ActivityPlugin extends PluginInfo implements PluginLauncher {

    /**
     * Optional extras copied into every launch intent; null means none.
     */
    public Bundle extras = null;

    public ActivityPlugin(String name, String version, Class<? extends Context> pluginClass) {
        super(name, version, pluginClass);
    }

    /** Starts the plugin's activity for uri; a URL it hands back arrives as result 111 of request 45. */
    @Override
    public void launch(Activity activity, String uri) {
        Intent intent = new Intent(activity, pluginClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // This is set after the extras, so this URL replaces any "originalKgoUrl" the extras
        // carried.
        intent.putExtra("originalKgoUrl", uri);
        activity.startActivityForResult(intent, ModuleActivity.PLUGIN_REQUEST);
    }

    public static boolean finishWithUrl(PluginHostActivity activity, ResolvedLink url) {
        PluginInfo pluginInfo = PluginRegistry.find(url);
        if (pluginInfo != null) {
            if (pluginInfo instanceof ActivityPlugin) {
                ActivityPlugin plugin = (ActivityPlugin)pluginInfo;
                // Classes are matched by simple name only. On a match the activity stays open, and
                // false tells the caller nothing was sent back.
                if ((plugin.pluginClass.getSimpleName()).equals((activity.getClass()).getSimpleName())) {
                    Log.w("ActivityPlugin", "user selected the current item from the menu");
                    return false;
                }
            }
        }

        Intent data = new Intent();
        data.putExtra("url", url.getUrl());
        activity.setResult(ModuleActivity.PLUGIN_RESULT, data);

        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();

        return true;
    }

    public static void finishWithUrlUnchecked(PluginHostActivity activity, ResolvedLink url) {
        Intent data = new Intent();
        data.putExtra("url", url.getUrl());

        activity.setResult(ModuleActivity.PLUGIN_RESULT, data);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }

}
