package app.util;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;
import java.util.Map;

import app.fragment.BaseFragment;
import app.settings.SiteSettings;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/** Login questions about links, answered from their URL and `_kgologin_` parameters. */
public class LoginUrlChecker {
    /** A link that asks to be logged in before it opens: it names an authority. */
    public static boolean isLoginLink(ResolvedLink link) {
        return hasAuthority(link);
    }

    public static boolean hasAuthority(ResolvedLink link) {
        return link != null && !TextUtils.isEmpty(link.getParam("_kgologin_authority"));
    }

    /** The page the login was started from: the link's referer, else the page on screen. */
    public static String getRefererUrl(ModuleActivity activity, ResolvedLink link) {
        if (link.hasParam("_kgologin_referer_url")) {
            return getDecodedParam(link, "_kgologin_referer_url");
        }
        BaseFragment fragment = activity.getCurrentFragment();
        return fragment != null ? fragment.getTag() : SiteSettings.homeUrl;
    }

    /** Logins on the site itself are shown inside the app; others in the login screen. */
    public static boolean isInAppLogin(ResolvedLink link) {
        String loginUrl = loginPageFor(link);
        return loginUrl != null && SiteSettings.matchesUrl(loginUrl);
    }

    /** The parameter's value; the URL parser has already decoded it once, as it should be. */
    public static String getDecodedParam(ResolvedLink link, String name) {
        return link.getParam(name);
    }

    public static boolean isLoginUrl(String url) {
        return isLoginUrl(LinkRouter.resolver.resolve(url));
    }

    /** The site's login page and the pages below it, such as the login return. */
    public static boolean isLoginUrl(ResolvedLink link) {
        if (link == null) {
            return false;
        }
        List<String> segments = link.getPathSegments();
        return segments.contains("login");
    }

    /** The page the site sends a finished login to. */
    public static boolean isLoginReturn(ResolvedLink link) {
        return isLoginUrl(link) && "return".equals(link.getLastSegment());
    }

    /** The link's `_kgologin_` parameters, one value each. */
    public static Bundle getArguments(ResolvedLink link) {
        Bundle args = new Bundle();
        if (link != null) {
            for (Map.Entry<String, List<String>> param : link.getParams().entrySet()) {
                if (param.getKey().startsWith("_kgologin_") && !param.getValue().isEmpty()) {
                    args.putString(param.getKey(), param.getValue().get(0));
                }
            }
        }
        return args;
    }

    /** The login page to show for the link, or null when it needs none. */
    public static String getLoginUrl(ModuleActivity activity, ResolvedLink link) {
        return loginPageFor(link);
    }

    private static String loginPageFor(ResolvedLink link) {
        if (link == null) {
            return null;
        }
        if (isLoginUrl(link)) {
            return link.getUrl();
        }
        if (!hasAuthority(link)) {
            return null;
        }
        return Uri.parse(SiteSettings.rootUrl + "/login").buildUpon()
                .appendQueryParameter("_kgologin_authority", link.getParam("_kgologin_authority"))
                .appendQueryParameter("_kgologin_url", link.getUrl())
                .build().toString();
    }
}
