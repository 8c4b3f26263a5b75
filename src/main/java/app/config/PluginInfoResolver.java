/*
 * Finds the plugin for a resolved link by passing it to the plugin registry.
 */
package app.config;

import app.deeplink.PluginInfo;
import app.registry.PluginRegistry;
import app.url.ResolvedLink;

public class PluginInfoResolver {
    public static PluginInfo resolve(ResolvedLink link) {
        return PluginRegistry.find(link);
    }
}
