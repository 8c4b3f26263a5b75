/*
 * Turns a calendar bridge command into an insert intent for the calendar app. Title and start are
 * required. Location and description are always put as extras, as null when absent, and start
 * reports "no app" when nothing handles the intent.
 */
package app.action;

import android.content.Intent;
import android.provider.CalendarContract;

import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * calendar/add: opens the calendar app on a new event; start and end are milliseconds since 1970,
 * as JavaScript's Date.getTime() gives them.
 */
public class CalendarAction extends BridgeAction {
    public CalendarAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        String title = require("title");
        if (title == null) {
            return;
        }
        String start = require("start");
        if (start == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, param("location"))
                .putExtra(CalendarContract.Events.DESCRIPTION, param("description"));
        try {
            // Times must be whole numbers: "1.5" or "tomorrow" throws, and the page gets "bad
            // time" with no app started.
            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(start));
            // End is optional, but it is parsed inside the same try, so a bad end also cancels the
            // whole command.
            if (param("end") != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(param("end")));
            }
        } catch (NumberFormatException e) {
            fail("bad time");
            return;
        }
        start(intent);
    }
}
