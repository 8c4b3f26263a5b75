/*
 * Holds the common name, version and class of a plugin, plus factories that turn manifest
 * component info into a plugin: activities become ActivityPlugin and services become
 * ServicePlugin. A component counts as a plugin only when its meta-data holds
 * "com.modolabs.PluginName". Otherwise, or when its class can't be loaded, the factory returns
 * null.
 */
package app.deeplink;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.util.Log;

public abstract class PluginInfo {
    public final Class<? extends Context> pluginClass;
    public final String pluginName;
    public final String pluginVersion;

    public PluginInfo(String name, String version, Class<? extends Context> pluginClass) {
        pluginName = name;
        pluginVersion = version;
        this.pluginClass = pluginClass;
    }

    public static ActivityPlugin fromActivityInfo(ActivityInfo activityInfo) {
        Class<? extends Activity> activityClass;

        if (activityInfo.metaData != null) {
            String name = activityInfo.metaData.getString("com.modolabs.PluginName");

            if (name != null) {
                // The version is read with get and toString rather than getString, so a version
                // the manifest stores as a number is accepted too.
                String version = activityInfo.metaData.get("com.modolabs.PluginVersion").toString();

                try {
                    activityClass = (Class<? extends Activity>) Class.forName(activityInfo.name);
                    return new ActivityPlugin(name, version, activityClass);
                } catch (ClassNotFoundException e) {
                    Log.w("PluginInfo", "Could not initialize plugin for component: " + activityInfo.name);
                }
            }
        }

        return null;
    }

    public static PluginInfo fromServiceInfo(ServiceInfo serviceInfo) {
        String name, version;
        Class<? extends Service> serviceClass;

        if (serviceInfo.metaData != null && (name = serviceInfo.metaData.getString("com.modolabs.PluginName")) != null) {
            // Unlike fromActivityInfo, the version is read with getString, which gives null when
            // the meta-data value isn't a string.
            version = serviceInfo.metaData.getString("com.modolabs.PluginVersion");

            try {
                Class<?> cls = Class.forName(serviceInfo.name);
                serviceClass = cls.asSubclass(Service.class);
                return new ServicePlugin(name, version, serviceClass);
            } catch (ClassNotFoundException e) {
                Log.w("PluginInfo", "Could not initialize plugin for component: " + serviceInfo.name);
            }
        }
        return null;
    }

}
