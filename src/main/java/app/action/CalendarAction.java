package app.action;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

public class CalendarAction extends BridgeAction {
    public CalendarAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        fail("not supported");
    }
}
