package app.action;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

public class PeopleAction extends BridgeAction {
    public PeopleAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        fail("not supported");
    }
}
