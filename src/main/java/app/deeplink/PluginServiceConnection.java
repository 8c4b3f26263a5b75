/*
 * Binding callback that stores the bound Service in its ServicePlugin when the binder is a
 * PluginBinder. Other binders are ignored, and disconnection leaves the stored reference in place.
 */
package app.deeplink;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PluginServiceConnection implements ServiceConnection {
    public final ServicePlugin plugin;

    public PluginServiceConnection(ServicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        if (service instanceof PluginBinder) {
            plugin.service = ((PluginBinder)service).service;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
    }
}
