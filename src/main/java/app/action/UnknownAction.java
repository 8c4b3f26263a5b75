package app.action;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

public class UnknownAction extends BridgeAction {
    public UnknownAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        fail("not supported");
    }
}
