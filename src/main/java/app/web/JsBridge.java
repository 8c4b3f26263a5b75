/*
 * Exposes Java methods to page JavaScript: injected script, loaded once from a raw resource by
 * getInterceptHeader, calls customLinkClick, customSubmit and customAjax. Each call wraps its
 * arguments, where needed, in FormSubmission or AjaxRequest and forwards them to the listener. The
 * listener must in fact be a ModuleWebViewClient, since every bridge method casts it to that type.
 */
package app.web;

import android.webkit.JavascriptInterface;

import app.R;
import app.util.StreamUtils;

import modolabs.kurogo.application.KurogoApplication;

/**
 * Bridge through which injected JavaScript reports link clicks, form submits and ajax calls.
 * The instance methods are annotated with {@link JavascriptInterface}.
 * */
@SuppressWarnings({"unused", "WeakerAccess"})
public class JsBridge {

    public static final String TAG = JsBridge.class.getSimpleName();


    // Static cache shared by all bridges; it stays null until the first getInterceptHeader call.
    public static String interceptHeader;

    public interface JsListener {
    }

    public JsListener listener;

    public JsBridge(JsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the intercepting script, read once from a raw resource.
     */
    public static String getInterceptHeader() {
        if (interceptHeader == null) {
            // The resource is read only on first use; "" is passed to StreamUtils.readString as
            // its second argument.
            interceptHeader = StreamUtils.readString(KurogoApplication.instance.getResources().openRawResource(R.raw.post_interceptor), "");
        }
        return interceptHeader;
    }

    // Calls arrive from JavaScript, not from the UI thread, and the cast fails unless the listener
    // is a ModuleWebViewClient.
    @JavascriptInterface
    public void customLinkClick(String url) {
        ((ModuleWebViewClient) listener).onLinkClick(url);
    }

    // The form's action is stored as the submission's url field.
    @JavascriptInterface
    public void customSubmit(String id, String name, String action, String method) {
        ((ModuleWebViewClient) listener).onFormSubmit(new FormSubmission(id, name, action, method));
    }

    // The single string argument becomes the request's url field.
    @JavascriptInterface
    public void customAjax(String method) {
        ((ModuleWebViewClient) listener).onAjaxRequest(new AjaxRequest(method));
    }

    public static class FormSubmission {

        public String id;
        public String name;
        public String url;
        public String method;

        public FormSubmission(String id, String name, String url, String method) {
            this.id = id;
            this.name = name;
            this.url = url;
            this.method = method;
        }
    }

    public static class AjaxRequest {

        public String url;

        public AjaxRequest(String url) {
            this.url = url;
        }
    }
}
