package app.action;

import app.registry.PluginRegistry;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/** plugin_exists: answers {"exists": true} when the app has the plugin called name. */
public class PluginExistsAction extends BridgeAction {
    public PluginExistsAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        String name = require("name");
        if (name != null) {
            answer("exists", PluginRegistry.findByName(name) != null);
        }
    }
}
