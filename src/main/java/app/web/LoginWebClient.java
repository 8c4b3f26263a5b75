/*
 * Controls the login WebView by deciding which URLs the page may load itself and by handling the
 * server's login return. shouldOverrideUrlLoading gives the base client the first say, then sends
 * URLs with the app's URL prefix, as well as login URLs that are not returns, to other screens. A
 * login return carrying _kgologin_return_api goes to LoginHelper. When LoginHelper reports a valid
 * key, a CredentialConfirmTask shows progress and tags the WebView; the next onPageFinished clears
 * that tag and hides progress only if UrlRouter.isLoginPending. loginPending is set on every page
 * finish and cleared whenever a URL is left for the WebView to load.
 */
package app.web;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.StringResources;
import app.config.AppConfig;
import app.config.AppUrls;
import app.fragment.LinkOpener;
import app.menu.adapter.ModuleNavigator;
import app.menu.adapter.UrlRouter;
import app.network2.LoginHelper;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.util.LoginUrlChecker;

import modolabs.kurogo.activity.ModuleActivity;

public class LoginWebClient extends WebViewClientBase {


    public static final String TAG = LoginWebClient.class.getSimpleName();

    /**
     * True after any page finishes; reset to false only on the fall-through path of
     * shouldOverrideUrlLoading.
     */
    public boolean loginPending = false;

    public LoginWebClient(ModuleActivity activity) {
        super(activity);
    }

    @Override
    public void onPageFinished(WebView browser, String url) {
        super.onPageFinished(browser, url);
        loginPending = true;
        ModuleActivity activity = ModuleNavigator.getActivityOrNull(activityRef);
        // A missing activity only logs, and the tag, if any, stays set.
        if (activity != null) {

            // The tag is set once a login return was handled in shouldOverrideUrlLoading.
            if (browser.getTag(StringResources.confirm_credential_msg) == null) {
                // hide progress
                activity.setProgressVisible(false);

            } else {
                // Confirm credential
                browser.setTag(StringResources.confirm_credential_msg, null);
                // If no login is pending, progress stays visible after the tag is cleared.
                if (UrlRouter.isLoginPending) {
                    // hide progress
                    activity.setProgressVisible(false);
                }

            }
        } else {
            Log.w(TAG, "activity gone, login finished");
        }

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView browser, WebResourceRequest request) {
        // Converts the request form to the string form so both entry points share one path.
        String url = request.getUrl().toString();
        return shouldOverrideUrlLoading(browser, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView browser, String url) {
        // A URL the base client consumed is never routed here.
        if (super.shouldOverrideUrlLoading(browser, url)) {
            return true;
        }
        ModuleActivity activity = ModuleNavigator.getActivityOrNull(activityRef);
        ResolvedLink routing = LinkRouter.resolver.resolve(url);
        // Returning true blocks the load when there is no live activity to act on it.
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "null activity, leaving login fragment");
            return true;
        }

        if (url.startsWith(AppUrls.APP_URL_PREFIX)) {
            LinkOpener.open(activity, url);
            return true;

        } else if (LoginUrlChecker.isLoginUrl(routing)) {
            // Return URLs are handled in place; other login URLs go to LinkOpener.openUrl.
            if (LoginUrlChecker.isLoginReturn(routing)) {
                ModuleActivity currentActivity = activityRef.get();
                Bundle parsedArgs = LoginUrlChecker.getArguments(LinkRouter.resolver.resolve(url));
                // Without this key the return is left for the WebView to load, through the false
                // below.
                if (parsedArgs.containsKey("_kgologin_return_api")) {
                    boolean keyValid = LoginHelper.handleLoginReturn(
                        UrlRouter.isDeviceSecure(currentActivity),
                        currentActivity,
                        parsedArgs,
                        AppConfig.getPreferences()
                    );
                    if (keyValid) {
                        // The task is posted to the UI thread before openUrl is called with false.
                        currentActivity.runOnUiThread(new CredentialConfirmTask(this, currentActivity, browser));
                        currentActivity.openUrl(url, false);
                    }

                } else {
                    return false;
                }
                return true;
            }
            LinkOpener.openUrl(url);
            return true;
        }

        Log.w(TAG, "login client override, default returns false");

        // Only this path hands the URL back to the WebView.
        loginPending = false;
        return false;
    }

}
