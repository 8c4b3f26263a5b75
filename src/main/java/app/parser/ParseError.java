package app.parser;

import app.StringResources;
import app.menu.adapter.UrlRouter;
import modolabs.kurogo.activity.ModuleActivity;

/** An error answer from the site, or a failure to read one. */
public class ParseError {
    /** The hello request needs the device location. */
    public static final int LOCATION_REQUIRED = 9;
    public static final int BAD_RESPONSE = 100;
    public static final int NETWORK = 101;

    public final int code;
    public final String message;

    public ParseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Shows the generic error on the error screen. */
    public static void show(ModuleActivity activity) {
        UrlRouter.showErrorActivity(activity,
                new ParseError(NETWORK, activity.getString(StringResources.generic_error_description)));
    }
}
