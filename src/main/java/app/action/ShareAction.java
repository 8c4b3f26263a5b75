/*
 * Offers the page's text to sharing apps through the system chooser. The optional title serves as
 * both the share subject and the chooser's heading.
 */
package app.action;

import android.content.Intent;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/** dialog/share: offers text (with title as its subject) to the apps that share. */
public class ShareAction extends BridgeAction {
    public ShareAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        String text = require("text");
        if (text == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, param("title"));
        // The chooser makes the system list the apps instead of opening a default one.
        start(Intent.createChooser(send, param("title")));
    }
}
