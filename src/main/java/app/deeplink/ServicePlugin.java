/*
 * Plugin backed by a service; service and connection start null and are set from outside, service
 * by PluginServiceConnection.
 */
package app.deeplink;

import android.app.Service;
import android.content.ServiceConnection;

public class ServicePlugin extends PluginInfo {

    public Service service;
    public ServiceConnection connection;

    public ServicePlugin(String pluginName, String pluginVersion, Class<? extends Service> pluginClass) {
        super(pluginName, pluginVersion, pluginClass);
    }

}
