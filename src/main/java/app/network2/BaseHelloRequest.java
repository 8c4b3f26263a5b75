/*
 * Base of the site's hello API requests. It builds the request URL from SiteSettings.rootUrl and
 * appends the stored device location when there is one: for example, module m, command c and a fix
 * at 1.5, 2.5 give {root}/api/m/c?lat=1.5&lon=2.5. Subclasses parse the JSON answer. As an OkHttp
 * Callback, a failure sends the user to the error screen through a weakly held context.
 */
package app.network2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.menu.adapter.UrlRouter;
import app.parser.ParseError;
import app.settings.LocationSettings;
import app.settings.SiteSettings;
import okhttp3.Call;
import okhttp3.Callback;

/** A request to the site's API at {root}/api/{module}/{command}. */
public abstract class BaseHelloRequest implements Callback {
    /**
     * Static, so the parse result is shared across requests; SiteSwitchTask reads parseError from
     * it after a hello.
     */
    public static HelloParser parser;
    /**
     * Weak, so a pending request does not keep an activity alive; when it is null or cleared, a
     * failure shows nothing.
     */
    public WeakReference<Context> contextRef;
    public final String module;
    public final String command;

    public BaseHelloRequest(String module, String command) {
        this.module = module;
        this.command = command;
    }

    public String getRequestUrl() {
        String url = SiteSettings.rootUrl + "/api/" + module + "/" + command;
        Location location = LocationSettings.location;
        return location == null ? url : url + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    }

    public abstract boolean parseResponse(JsonNode response);

    /** Without an answer from the site the error screen tells the user so. */
    @Override
    public void onFailure(Call call, IOException e) {
        final Context context = contextRef != null ? contextRef.get() : null;
        if (context instanceof Activity) {
            // Falls back to the request URL when the exception or its message is null.
            final String message = e != null && e.getMessage() != null ? e.getMessage() : getRequestUrl();
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UrlRouter.showErrorActivity(context, new ParseError(ParseError.NETWORK, message));
                }
            });
        }
    }
}
