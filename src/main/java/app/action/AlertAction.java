/*
 * Shows a native dialog for a bridge command and reports the chosen button to the page. The link's
 * path picks either a list of buttons, which answers the tapped index, or a message with one OK,
 * which answers 0.
 */
package app.action;

import androidx.appcompat.app.AlertDialog;

import app.R;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * dialog/alert shows title and message with OK; dialog/action offers the comma-separated buttons.
 * The page gets {"button": index}, -1 when the dialog is cancelled.
 */
public class AlertAction extends BridgeAction {
    public AlertAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(param("title"))
                .setOnCancelListener(dialog -> answer("button", -1));
        if ("/action".equals(link.getPath())) {
            String buttons = require("buttons");
            // require has already told the page what is missing, so no dialog is shown.
            if (buttons == null) {
                return;
            }
            // Labels are split on bare commas, so "Yes, No" gives "Yes" and " No" with its leading
            // space. which is the index of the tapped label.
            builder.setItems(buttons.split(","), (dialog, which) -> answer("button", which));
        } else {
            String message = require("message");
            if (message == null) {
                return;
            }
            builder.setMessage(message).setPositiveButton(R.string.ok, (dialog, which) -> answer("button", 0));
        }
        builder.show();
    }
}
