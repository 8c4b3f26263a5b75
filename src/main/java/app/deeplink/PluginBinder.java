/*
 * Binder carrying its Service so a client in the same process can reach it; the no-argument
 * constructor always throws.
 */
package app.deeplink;

import android.app.Service;
import android.os.Binder;

public class PluginBinder extends Binder {
    public Service service;

    public PluginBinder() {
        throw new RuntimeException(PluginBinder.class.getSimpleName() + " must be instantiated with a service");
    }

    public PluginBinder(Service service) {
        this.service = service;
    }
}
