package app.registry;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import app.deeplink.PluginInfo;
import app.deeplink.PluginServiceConnection;
import app.deeplink.ServicePlugin;
import app.deeplink.UriPathParser;
import app.url.ResolvedLink;
import modolabs.kurogo.application.KurogoApplication;

/**
 * The plugins this app declares in its manifest (components with com.modolabs.PluginName
 * meta-data), found by the first path segment of a link, e.g. kgonative://plugin/sample. They are
 * read once for the running application, which binds the service plugins then.
 */
public class PluginRegistry {
    private static Map<String, PluginInfo> plugins;
    private static Context pluginsContext;

    public static PluginInfo find(ResolvedLink link) {
        if (link == null) {
            return null;
        }
        String name = new UriPathParser(link.getUrl()).firstPathSegment();
        return name != null ? getPlugins(KurogoApplication.instance).get(name) : null;
    }

    public static PluginInfo findByName(String name) {
        return getPlugins(KurogoApplication.instance).get(name);
    }

    private static synchronized Map<String, PluginInfo> getPlugins(Context context) {
        if (plugins == null || pluginsContext != context) {
            plugins = new LinkedHashMap<>();
            pluginsContext = context;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
                if (info.activities != null) {
                    for (ActivityInfo activity : info.activities) {
                        add(PluginInfo.fromActivityInfo(activity));
                    }
                }
                if (info.services != null) {
                    for (ServiceInfo service : info.services) {
                        PluginInfo plugin = PluginInfo.fromServiceInfo(service);
                        add(plugin);
                        if (plugin instanceof ServicePlugin) {
                            bind(context, (ServicePlugin) plugin);
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // no plugins
            }
        }
        return plugins;
    }

    /** Binds the plugin's service; its connection fills in the plugin's service once it is up. */
    private static void bind(Context context, ServicePlugin plugin) {
        plugin.connection = new PluginServiceConnection(plugin);
        context.bindService(new Intent(context, plugin.pluginClass), plugin.connection, Context.BIND_AUTO_CREATE);
    }

    private static void add(PluginInfo plugin) {
        if (plugin != null) {
            plugins.put(plugin.pluginName, plugin);
        }
    }
}
