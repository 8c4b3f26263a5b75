package app.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import app.fragment.BaseFragment;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * A command a page sent through a kgobridge:// link. Parameters come from the link's query; when
 * the link names a `callback`, the result is handed to that page function as one JSON argument.
 */
public abstract class BridgeAction {
    protected final ResolvedLink link;
    protected final ModuleActivity activity;

    public BridgeAction(ResolvedLink link, ModuleActivity activity) {
        this.link = link;
        this.activity = activity;
    }

    public abstract void execute();

    protected String param(String name) {
        String value = link.getParam(name);
        return value == null || value.isEmpty() ? null : value;
    }

    /** The parameter's value, or null once the page is told it is missing. */
    protected String require(String name) {
        String value = param(name);
        if (value == null) {
            fail("missing " + name);
        }
        return value;
    }

    /** Starts an activity of another app; the page is told when there is none. */
    protected void start(Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            fail("no app");
        }
    }

    /** Calls the link's callback in the page on screen with result; nothing without a callback. */
    protected void answer(JSONObject result) {
        String callback = param("callback");
        BaseFragment fragment = activity.getCurrentFragment();
        WebView webView = fragment != null ? fragment.webView : null;
        if (callback == null || webView == null || !callback.matches("[A-Za-z_$][\\w$.]*")) {
            return;
        }
        webView.evaluateJavascript(callback + "(" + result + ");", null);
    }

    /** Answers {key: value} to the page. */
    protected void answer(String key, Object value) {
        try {
            answer(new JSONObject().put(key, value));
        } catch (JSONException e) {
            // only a non-finite number is refused
        }
    }

    /** Answers {"error": message} to the page. */
    protected void fail(String message) {
        answer("error", message);
    }
}
