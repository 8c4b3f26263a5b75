package app.action;

import android.webkit.WebView;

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

    /** Answers {"error": message} to the page. */
    protected void fail(String message) {
        try {
            answer(new JSONObject().put("error", message));
        } catch (org.json.JSONException e) {
            // a string always goes into a JSONObject
        }
    }
}
