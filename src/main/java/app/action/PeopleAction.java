/*
 * Turns a people/add bridge command into an insert-contact intent. Only name is required. Email,
 * phone and company are always put as extras, as null when absent, and start reports "no app" when
 * nothing can handle the intent.
 */
package app.action;

import android.content.Intent;
import android.provider.ContactsContract;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/** people/add: opens the contacts app on a new contact with name, email, phone and company. */
public class PeopleAction extends BridgeAction {
    public PeopleAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        // A missing name ends the command after require has answered the page with the error.
        String name = require("name");
        if (name == null) {
            return;
        }
        start(new Intent(ContactsContract.Intents.Insert.ACTION)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, name)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, param("email"))
                .putExtra(ContactsContract.Intents.Insert.PHONE, param("phone"))
                .putExtra(ContactsContract.Intents.Insert.COMPANY, param("company")));
    }
}
