package app.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebViewClient;

import java.util.List;
import java.util.Map;

import app.config.AppUrls;
import app.menu.adapter.LoginFragmentRunnable;
import app.menu.adapter.UrlRouter;
import app.settings.SiteSettings;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.web.LoginWebClient;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

/**
 * The login page, loaded by its own WebView so the login's cookies land in the WebView's store;
 * and the helpers that open app links and login pages inside the app.
 */
public class LinkOpener extends WebFragment {
    @Override
    protected WebViewClient createWebViewClient() {
        return new LoginWebClient((ModuleActivity) requireActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadLink(null);
    }

    /** The progress a login return shows over this page goes with it. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ModuleActivity) requireActivity()).setProgressVisible(false);
    }

    @Override
    public void loadLink(ResolvedLink link) {
        String url = link != null ? link.getUrl() : getUrl();
        if (webView != null && url != null) {
            webView.loadUrl(url);
        }
    }

    /** Opens an app link, kgoapp://path, as the site's page at that path. */
    public static void openInApp(final ModuleActivity activity, String url) {
        String page = url != null && url.startsWith(AppUrls.appUrl)
                ? SiteSettings.rootUrl + "/" + url.substring(AppUrls.appUrl.length()) : url;
        final ResolvedLink link = LinkRouter.resolver.resolve(page);
        if (link != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UrlRouter.openUrl(activity, link, true);
                }
            });
        }
    }

    public static void open(ModuleActivity activity, String url) {
        openInApp(activity, url);
    }

    /** Shows the site's login page with these login parameters. */
    public static void open(ModuleActivity activity, Map<String, List<String>> params) {
        Uri.Builder login = Uri.parse(SiteSettings.rootUrl + "/login").buildUpon();
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                login.appendQueryParameter(param.getKey(), value);
            }
        }
        showLogin(activity, login.build().toString());
    }

    /** Shows a login page in the module activity on screen. */
    public static void openUrl(String url) {
        if (KurogoApplication.activityTracker.getCurrentActivity() instanceof ModuleActivity) {
            showLogin((ModuleActivity) KurogoApplication.activityTracker.getCurrentActivity(), url);
        }
    }

    private static void showLogin(ModuleActivity activity, String url) {
        ResolvedLink link = LinkRouter.resolver.resolve(url);
        if (link != null) {
            activity.runOnUiThread(new LoginFragmentRunnable(activity, link, activity.getSupportFragmentManager()));
        }
    }
}
