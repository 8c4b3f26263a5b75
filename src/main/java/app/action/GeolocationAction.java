package app.action;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

public class GeolocationAction extends BridgeAction {
    public GeolocationAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        fail("not supported");
    }
}
