package app.action;

import app.R;
import app.url.ResolvedLink;
import app.util.DialogUtils;
import modolabs.kurogo.activity.ModuleActivity;

/** A command this app does not know: the user is told, and so is the page. */
public class UnknownAction extends BridgeAction {
    public UnknownAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        DialogUtils.showDialog(activity, activity.getString(R.string.error_unsupported_bridge),
                activity.getString(R.string.error_unsupported_bridge_detail));
        fail("unknown command");
    }
}
