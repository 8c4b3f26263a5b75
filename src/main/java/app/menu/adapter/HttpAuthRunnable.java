/*
 * Opens a page in a web fragment and supplies HTTP authentication credentials for one host and
 * realm. When run, it creates a WebFragment for the URL in args[0] and commits it for the resolved
 * link. It then hides the bottom loader and stores the default credentials for the host and realm.
 * Last, it loads the URL so the WebView can answer the challenge.
 */
package app.menu.adapter;

import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import app.auth.Credentials;
import app.core.network2.NetworkDefaults;
import app.fragment.WebFragment;
import app.url.LinkRouter;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

public final class HttpAuthRunnable implements Runnable {
    /**
     * Response parts from ModuleNavigator.parseResponse. Index 0 is the page URL, and the whole
     * array is passed on to commitFragment.
     */
    public final String[] args;
    public final ModuleActivity activity;
    public final String host;
    public final String realm;

    public HttpAuthRunnable(String[] args, ModuleActivity moduleActivity, String host, String realm) {
        this.args = args;
        this.activity = moduleActivity;
        this.host = host;
        this.realm = realm;
    }

    @Override
    public final void run() {
        WebFragment webFragment = WebFragment.create(this.args[0]);
        // The fragment is committed to the activity the tracker reports as current when this runs,
        // which is not necessarily the stored activity whose loader is hidden next.
        ModuleNavigator.commitFragment((ModuleActivity) KurogoApplication.activityTracker.getCurrentActivity(),
                LinkRouter.resolver.resolve(this.args[0]), webFragment, this.args);
        this.activity.hideBottomLoader();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // WebViewDatabase.setHttpAuthUsernamePassword is only available from Android 8
            WebViewDatabase instance = WebViewDatabase.getInstance(webFragment.requireContext());
            Credentials credentials = NetworkDefaults.defaultCredentials;
            instance.setHttpAuthUsernamePassword(host, realm, credentials.username, credentials.password);
        } else {
            // Before Android 8 the credentials go on the fragment's own WebView, and they are
            // skipped when that WebView is still null.
            WebView webView = webFragment.webView;
            if (webView != null) {
                Credentials credentials = NetworkDefaults.defaultCredentials;
                webView.setHttpAuthUsernamePassword(host, realm, credentials.username, credentials.password);
            }
        }
        // The WebView loads the page itself, and so meets the challenge these credentials answer.
        webFragment.webView.loadUrl(this.args[0]);
    }
}
