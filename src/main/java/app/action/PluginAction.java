package app.action;

import app.deeplink.ActivityPlugin;
import app.deeplink.PluginInfo;
import app.registry.PluginRegistry;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/** plugin: opens the activity plugin called name; the URL it returns comes back to the activity. */
public class PluginAction extends BridgeAction {
    public PluginAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        String name = require("name");
        if (name == null) {
            return;
        }
        PluginInfo plugin = PluginRegistry.findByName(name);
        if (!(plugin instanceof ActivityPlugin)) {
            fail("no plugin " + name);
            return;
        }
        ((ActivityPlugin) plugin).launch(activity, link.getOriginalUrl());
    }
}
