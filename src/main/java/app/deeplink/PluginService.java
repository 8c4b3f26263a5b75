package app.deeplink;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service plugin: a service the app binds once it has read the plugins from its manifest; its
 * PluginBinder hands the service to the app's ServicePlugin.
 */
public class PluginService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new PluginBinder(this);
    }
}
