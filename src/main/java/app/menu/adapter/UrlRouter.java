/*
 * Static routing helpers that decide, for each resolved link, whether a module activity handles it
 * directly or loads it as a page route through ModuleNavigator. The entry points navigate, openUrl
 * and openUrlInActivity call handleUrl first and load a route only when it returns false.
 * handleScheme dispatches by URL scheme and runs kgobridge commands from a content page's web
 * client on the UI thread. Back navigation works on the fragment back stack. navigateBack tries,
 * in turn, the content page's own reset, a named parent, a plain pop, the top entry's name, the
 * referer URL, and finally home. The code shares four volatile static flags with the rest of the
 * app, and switchApp, switchSite and resetserver rewrite the static AppConfig, SiteSettings and
 * NetworkSettings state.
 */
package app.menu.adapter;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.coroutines.EmptyCoroutineContext;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kotlinx.coroutines.GlobalScope;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.R;
import app.StringResources;
import app.action.AlertAction;
import app.action.BridgeAction;
import app.action.CalendarAction;
import app.action.GeolocationAction;
import app.action.PeopleAction;
import app.action.PluginAction;
import app.action.PluginExistsAction;
import app.action.ShareAction;
import app.action.UnknownAction;
import app.auth.AuthCallback;
import app.auth.AuthRequest;
import app.base.BaseActivity;
import app.config.AppConfig;
import app.config.AppUrls;
import app.config.PluginInfoResolver;
import app.fragment.BaseFragment;
import app.fragment.ContentFragment;
import app.fragment.LinkOpener;
import app.fragment.LoginKeys;
import app.fragment.SplashFragment;
import app.menu.header.CachedHeader;
import app.page.header.PageHeaders;
import app.network2.ConfigLoader;
import app.network2.DeviceRegistrar;
import app.network2.NetworkManager;
import app.network2.NetworkSettings;
import app.network2.SiteSwitchTask;
import app.parser.ParseError;
import app.deeplink.ActivityPlugin;
import app.deeplink.PluginInfo;
import app.settings.SiteSettings;
import app.url.KgoUrl;
import app.url.LinkRouter;
import app.url.MutableUrl;
import app.url.ResolvedLink;
import app.url.UrlHelper;
import app.util.DialogUtils;
import app.util.FileDownloader;
import app.util.FileUtils;
import app.util.LoginUrlChecker;
import app.util.StreamUtils;
import app.util.UriUtils;
import app.web.WebViewClientBase;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import modolabs.kurogo.activity.ErrorActivity;
import modolabs.kurogo.activity.LoginActivity;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.activity.TabLoginActivity;
import modolabs.kurogo.application.KurogoApplication;

import org.json.JSONObject;

/**
 * Routes resolved links to fragments, activities, external apps and web bridge actions.
 */
public class UrlRouter {
    /**
     * Log tag for every Log call in this class, taken from the simple class name.
     */
    private static final String TAG = UrlRouter.class.getSimpleName();

    /**
     * Set to true by switchApp; nothing in this class sets it back to false.
     */
    public static volatile boolean isSwitchingApp;

    /** Set when the web bridge requests a back navigation; suppresses the loader in {@link #openUrl}. */
    public static volatile boolean isNavigatingBack;

    /**
     * Cleared by startModuleActivity and switchSiteUrl right after they start the new
     * ModuleActivity; this class never sets it to true.
     */
    public static volatile boolean isLoginPending;

    /**
     * Written only through setReturningFromLogin. It is volatile, so a write on one thread is seen
     * by reads on others.
     */
    public static volatile boolean isReturningFromLogin;

    /**
     * Clears the cached configuration, unregisters the device and shows the splash
     * screen again if the link points to the current site.
     */
    public static void switchApp(AppCompatActivity activity, ResolvedLink link) {
        // The six static AppConfig caches are nulled before the unregister call and the splash
        // screen; the order among the six does not matter.
        AppConfig.cachedConfig = null;
        AppConfig.cachedSitesConfig = null;
        AppConfig.cachedSiteConfig = null;
        AppConfig.cachedNavigation = null;
        AppConfig.cachedUserMenu = null;
        AppConfig.cachedModules = null;
        // Until a page of the new app shows, a page that fails takes the user back.
        isSwitchingApp = true;
        // run() is called directly, so the unregister step runs on the caller's thread and
        // finishes before the splash decision below.
        new DeviceRegistrar(activity, "unregister").run();
        // When the link does not match the current site, switchApp ends after clearing caches and
        // unregistering, with nothing new shown. The cast requires the activity to really be a
        // ModuleActivity.
        if (SiteSettings.matches(link)) {
            showSplash((ModuleActivity) activity, true);
        }
    }

    /**
     * Switches the root server to the site the link points to and reloads the
     * navigation on the UI thread.
     */
    public static void switchSite(final AppCompatActivity activity, final ResolvedLink link) {
        // the site name before the switch, compared with the new one once the switch is done
        final String previousSiteName = SiteSettings.siteName;
        // The link URL is normalized and slash-trimmed with StreamUtils.trimSlashes, and that form
        // is compared with SiteSettings.rootUrl.
        String rootServerToSwitchTo = StreamUtils.trimSlashes(UriUtils.normalize(link.getUrl()), "/");
        boolean success = true;
        if (!SiteSettings.rootUrl.equals(rootServerToSwitchTo)
                && !rootServerToSwitchTo.startsWith(SiteSettings.rootUrl + "/")) {
            // Site switching logic should kick in only if we're changing root server
            try {
                // Without this parameter no site lookup happens, but the site id at the end of the
                // try block is still updated.
                String siteToSwitchTo = link.getParam("_kgourl_siteswitch");
                if (siteToSwitchTo != null) {
                    // When no preferences exist yet for the target site id, ConfigLoader runs
                    // synchronously on this thread before the sites config is read.
                    if (AppConfig.getSharedPreferences(siteToSwitchTo) == null) {
                        new ConfigLoader().run();
                    }
                    boolean found = false;
                    // look the site up in the list of known sites
                    JSONObject sitesConfig = AppConfig.getSitesConfig();
                    if (sitesConfig != null) {
                        // org.json getJSONObject throws when "sites" is missing. That exception
                        // lands in the catch below and turns the switch into a failure.
                        JSONObject sites = sitesConfig.getJSONObject("sites");
                        if (sites != null) {
                            // The org.json object is serialized and parsed again into a Jackson
                            // tree; a parse error is also caught below.
                            JsonNode sitesNode = new ObjectMapper().readTree(sites.toString());
                            if (sitesNode != null && !sitesNode.isNull() && sitesNode.has(siteToSwitchTo)) {
                                JsonNode targetSiteConfig = sitesNode.get(siteToSwitchTo);
                                if (targetSiteConfig != null && !targetSiteConfig.isNull()
                                        && targetSiteConfig.has("rootURL")) {
                                    // A new root is applied only when the sites config is present,
                                    // has the id and its entry has a rootURL; each missing piece
                                    // leaves found false.
                                    String newRoot = targetSiteConfig.get("rootURL").asText();
                                    if (newRoot != null) {
                                        newRoot = StreamUtils.trimSlashes(UriUtils.normalize(newRoot), "/");
                                        // The new instance is not kept; only its construction and
                                        // the saveSite call after it act here.
                                        new SiteSettings(newRoot);
                                        SiteSettings.saveSite();
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                    // found is also false when getSitesConfig returned null, so an unknown config
                    // and an unknown site both fall back to the link's own root.
                    if (!found) {
                        // unknown site: switch to the root server of the link itself
                        new SiteSettings(rootServerToSwitchTo);
                        SiteSettings.saveSite();
                    }
                }
                // This runs for every root change, even without _kgourl_siteswitch, so
                // NetworkSettings.siteId takes whatever the link's "site" parameter holds.
                NetworkSettings.siteId = link.getParam("site");
            } catch (Exception e) {
                // Any exception from ConfigLoader, org.json or Jackson ends here. Settings saved
                // before the failure stay saved, and success=false stops all navigation below.
                Log.e(TAG, "Cannot not update root server. Failed with error: " + e.toString());
                success = false;
            }
        } else {
            // An equal or nested root keeps success true, so the UI step below still runs and
            // opens the link.
            Log.w(TAG, "Root server URL matches current site. Skipping update");
        }

        if (success) {
            // The pending flag is cleared before the UI work is posted, not after it runs.
            KurogoApplication.siteSwitchPending = false;
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise, so switchSite may return before navigation happens.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof ModuleActivity) {
                        SiteSwitchTask siteSwitchTask = null;
                        // The site name captured before the switch decides whether a
                        // SiteSwitchTask is needed. An unchanged name means only navigation, with
                        // no task.
                        if (!previousSiteName.equals(SiteSettings.siteName)) {
                            siteSwitchTask = new SiteSwitchTask(activity);
                        }
                        // A link outside the current site runs the task without splash, calls
                        // clears the whole back stack and opens the link anew; a link inside it shows the splash
                        // and reloads the site.
                        if (!SiteSettings.matchesUrl(link.getUrl())) {
                            if (siteSwitchTask != null) {
                                // The splash is turned off here because the link itself is opened
                                // right after the task starts.
                                siteSwitchTask.options.showSplash = false;
                                siteSwitchTask.execute();
                            }
                            // back stack clear
                            FragmentManager fm = activity.getSupportFragmentManager();
                            // Popping the id of entry 0 with POP_BACK_STACK_INCLUSIVE removes that
                            // entry and everything above it, leaving the back stack empty.
                            if (fm.getBackStackEntryCount() > 0) {
                                fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                            // The URL is resolved again after the switch instead of reusing link,
                            // so the resolver sees the site settings as they now stand.
                            ResolvedLink newLink = LinkRouter.resolver.resolve(UriUtils.normalize(link.getUrl()));
                            if (newLink != null) {
                                navigateToUrl((ModuleActivity) activity, newLink);
                            }
                        } else {
                            // The splash is shown first with the location check off; reloadSite
                            // then runs on the same UI pass.
                            showSplash((ModuleActivity) activity, false);
                            ((ModuleActivity) activity).reloadSite();
                        }
                    } else {
                        // startIntent with request code 0 uses plain startActivity and clears the
                        // task. The calling activity then finishes itself.
                        startIntent(activity, ModuleActivity.createIntent(activity, link), 0);
                        activity.finish();
                    }
                }
            });
        } else {
            // On failure nothing is navigated; the user only gets the site-switch-failed dialog
            // built from the two string resources.
            Resources resources = activity.getResources();
            DialogUtils.showDialog(activity,
                    resources.getString(StringResources.error_site_switch_failed),
                    resources.getString(StringResources.error_site_switch_failed_description));
        }
    }

    /**
     * Handles links that are not shown as a page: app and site switches, external and
     * native apps, files, inline content, external browsers and activity plugins.
     * Returns {@code true} if the link has been handled.
     */
    public static boolean handleUrl(ModuleActivity activity, ResolvedLink link) {
        // Records whether LinkOpener opened an internal link; for internal non-login links this
        // becomes the return value.
        boolean openedInApp = false;
        // handled starts true, so branches that act without assigning it (switch links, external
        // links, files, inline loads, plugin launches) report the link as handled.
        boolean handled = true;
        // A break routing jumps straight to the loader step at the end. This skips the
        // _kgourl_externalbrowser check for the nativebrowser cases that use it.
        routing: {
            // A switch link whose type is neither "app" nor "site" does nothing here but is still
            // reported as handled.
            if (link.isSwitchLink()) {
                if ("app".equals(link.getLinkType())) {
                    switchApp(activity, link);
                } else if ("site".equals(link.getLinkType())) {
                    switchSite(activity, link);
                }
            } else if (link.isExternal()) {
                FileUtils.openExternally(activity, link.getUrl());
            } else if (link.isNativeApp()) {
                // openNativeApp's result is passed through, so a failed native launch lets the
                // caller load the link as a page.
                handled = openNativeApp(activity, link);
            } else if (!link.isInternal()) {
                // For non-internal links the checks run in this order: file link, inline, web
                // link, and last a plugin lookup.
                if (link.isFileLink()) {
                    FileUtils.openFile(activity, link.getAbsoluteUrl());
                } else if (link.isInline()) {
                    // Inline content needs a ContentFragment on screen. Otherwise the link is
                    // reported unhandled and the caller loads it as a page.
                    if (activity != null && activity.getCurrentFragment() instanceof ContentFragment) {
                        ((ContentFragment) activity.getCurrentFragment()).loadInline(link.getUrl(), activity);
                    } else {
                        handled = false;
                    }
                } else if (link.isWebLink()) {
                    // The values act as follows. "external_app" tries the native app when a
                    // reference is given, and otherwise opens the link externally. "internal" and
                    // "internal_page" force a page load. "external_embedded" uses BrowserLauncher.
                    // Any other value falls through to the external-browser test.
                    if (link.hasParam("_kgourl_nativebrowser")) {
                        switch (link.getParam("_kgourl_nativebrowser")) {
                            case "external_app":
                                if (link.hasParam("_kgourl_nativeappreference") && openNativeApp(activity, link)) {
                                    handled = true;
                                    break routing;
                                }
                                FileUtils.openExternally(activity, link.getUrl());
                                handled = true;
                                break routing;
                            case "internal":
                            case "internal_page":
                                handled = false;
                                break routing;
                            case "external_embedded":
                                // Only the constructor is called; the instance is not kept.
                                new BrowserLauncher(activity, link.getUrl());
                                handled = true;
                                break routing;
                            default:
                                break;
                        }
                    }
                    // A web link opens externally when _kgourl_externalbrowser is exactly "1" or
                    // UriUtils.isExternalPath accepts its path. For example, "=1" opens
                    // externally, while "=true" does not by this parameter.
                    if (!"1".equals(link.getParam("_kgourl_externalbrowser")) && !UriUtils.isExternalPath(link.getPath())) {
                        handled = false;
                    } else {
                        FileUtils.openExternally(activity, link.getUrl());
                        handled = true;
                    }
                } else {
                    // Only an ActivityPlugin launches an activity; any other PluginInfo type, or
                    // none, leaves the link unhandled.
                    PluginInfo pluginInfo = PluginInfoResolver.resolve(link);
                    ActivityPlugin plugin = pluginInfo instanceof ActivityPlugin ? (ActivityPlugin) pluginInfo : null;
                    if (plugin != null) {
                        Intent intent = new Intent(activity, plugin.pluginClass);
                        Bundle extras = plugin.extras;
                        if (extras != null) {
                            intent.putExtras(extras);
                        }
                        // The original URL travels as the "originalKgoUrl" extra. The request code
                        // PLUGIN_REQUEST routes the plugin's result back to this ModuleActivity.
                        intent.putExtra("originalKgoUrl", link.getOriginalUrl());
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivityForResult(intent, ModuleActivity.PLUGIN_REQUEST);
                    } else {
                        handled = false;
                    }
                }
            } else {
                // An internal link whose original URL starts with AppUrls.baseUrl is opened
                // through LinkOpener using its absolute URL.
                if (link.getOriginalUrl() != null && link.getOriginalUrl().startsWith(AppUrls.baseUrl)) {
                    LinkOpener.openInApp(activity, link.getAbsoluteUrl());
                    openedInApp = true;
                }
                // A login link stays handled even when LinkOpener did not run; other internal
                // links report only whether LinkOpener ran.
                if (LoginUrlChecker.isLoginLink(link)) {
                    openWithLoginCheck(activity, link);
                } else {
                    handled = openedInApp;
                }
            }
        }
        // The bottom loader is hidden only for handled links; an unhandled link keeps it for the
        // page load that follows.
        if (handled && activity != null) {
            activity.hideBottomLoader();
        }
        return handled;
    }

    /**
     * Handles a link by its scheme (webcal, http(s), kgobridge, kgonative, data, tel, mailto, ...).
     * Returns {@code true} if the scheme was handled; {@code false} if the caller
     * should let the WebView handle it.
     */
    public static boolean handleScheme(final ModuleActivity activity, final ResolvedLink link) {
        // handled starts true, so webcal, kgonative resetserver and the default external schemes
        // count as handled without assigning it.
        boolean handled = true;
        if (link != null) {
            String urlScheme = link.getScheme();
            // A null or empty scheme, like a null link, returns false so the WebView deals with
            // the URL.
            if (urlScheme != null && !urlScheme.isEmpty()) {
                switch (urlScheme) {
                    case "webcal":
                        // webcal URLs go to FileDownloader's calendar import.
                        FileDownloader.importCalendar(activity, link.getUrl());
                        break;
                    case "http":
                    case "https":
                        // http and https always return false so the WebView loads them. A fallback
                        // URL is routed through handleUrl in addition, and its result is ignored.
                        if (link.hasFallbackUrl()) {
                            ResolvedLink fallbackLink = LinkRouter.resolver.resolve(link.getFallbackUrl());
                            if (fallbackLink != null) {
                                handleUrl(activity, fallbackLink);
                            }
                        }
                        handled = false;
                        break;
                    // The bridge only works when the current fragment is a ContentFragment whose
                    // webViewClient is a WebViewClientBase; any other setup returns false.
                    case "kgobridge": {
                        ContentFragment fragment = null;
                        WebViewClient client = null;
                        if (activity != null && activity.getCurrentFragment() instanceof ContentFragment) {
                            fragment = (ContentFragment) activity.getCurrentFragment();
                            if (fragment != null) {
                                client = fragment.webViewClient;
                            }
                        }
                        if (client instanceof WebViewClientBase) {
                            final ContentFragment contentFragment = fragment;
                            final WebViewClientBase bridgeClient = (WebViewClientBase) client;
                            // The command runs inside this runnable, while handled is set true
                            // right after posting it. The result therefore does not depend on
                            // whether the command does anything.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Commands are dropped when the client reports the fragment's
                                    // current tag as already handled.
                                    if (bridgeClient.isHandled(contentFragment.currentTag)) {
                                        return;
                                    }
                                    String command = link.getHost();
                                    if (command == null) {
                                        return;
                                    }
                                    String path = link.getPath();
                                    switch (command) {
                                        case "console":
                                            if (path != null && path.equals("/log")) {
                                                String message = link.getParam("message");
                                                if (message != null) {
                                                    Log.i("console", message);
                                                }
                                            }
                                            break;
                                        case "navigation":
                                            if (path != null && path.equals("/back")) {
                                                // The bridge activity comes from the client's
                                                // activityRef; when it is gone, the back request is
                                                // dropped.
                                                ModuleActivity bridgeActivity =
                                                        ModuleNavigator.getActivityOrNull(bridgeClient.activityRef);
                                                if (bridgeActivity != null) {
                                                    isNavigatingBack = true;
                                                    navigateBack(bridgeActivity);
                                                }
                                            }
                                            break;
                                        case "page":
                                            if (path != null) {
                                                switch (path) {
                                                    // "/ready" is accepted and ignored.
                                                    case "/ready":
                                                        break;
                                                    // All five state values are copied from the URL's
                                                    // parameters in this order, whatever getParam
                                                    // returns for a parameter that is absent.
                                                    case "/statechange":
                                                        SiteSettings.setStateHash(link.getParam("statehash"));
                                                        SiteSettings.setNavigationMenuApiState(
                                                                link.getParam("navigationMenuAPIState"));
                                                        SiteSettings.setUserMenuApiState(
                                                                link.getParam("userMenuAPIState"));
                                                        SiteSettings.setSiteConfigApiState(
                                                                link.getParam("siteConfigAPIState"));
                                                        SiteSettings.setUnreadMessageCountState(
                                                                link.getParam("unreadMessageCountState"));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        default: {
                                            ModuleActivity bridgeActivity =
                                                    ModuleNavigator.getActivityOrNull(bridgeClient.activityRef);
                                            if (bridgeActivity != null) {
                                                String action = link.getHost();
                                                BridgeAction bridgeAction;
                                                select: {
                                                    if (action != null) {
                                                        switch (action) {
                                                            case "geolocation":
                                                                bridgeAction = new GeolocationAction(link, bridgeActivity);
                                                                break select;
                                                            case "dialog": {
                                                                String actionPath = link.getPath();
                                                                if (actionPath != null) {
                                                                    if (actionPath.equals("/share")) {
                                                                        bridgeAction = new ShareAction(link, bridgeActivity);
                                                                        break select;
                                                                    }
                                                                    if (actionPath.equals("/alert") || actionPath.equals("/action")) {
                                                                        bridgeAction = new AlertAction(link, bridgeActivity);
                                                                        break select;
                                                                    }
                                                                }
                                                                break;
                                                            }
                                                            case "people": {
                                                                String actionPath = link.getPath();
                                                                if (actionPath != null && actionPath.equals("/add")) {
                                                                    bridgeAction = new PeopleAction(link, bridgeActivity);
                                                                    break select;
                                                                }
                                                                break;
                                                            }
                                                            case "calendar": {
                                                                String actionPath = link.getPath();
                                                                if (actionPath != null && actionPath.equals("/add")) {
                                                                    bridgeAction = new CalendarAction(link, bridgeActivity);
                                                                    break select;
                                                                }
                                                                break;
                                                            }
                                                            case "plugin_exists":
                                                                bridgeAction = new PluginExistsAction(link, bridgeActivity);
                                                                break select;
                                                            case "plugin":
                                                                bridgeAction = new PluginAction(link, bridgeActivity);
                                                                break select;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    bridgeAction = new UnknownAction(link, bridgeActivity);
                                                }
                                                // The chosen action runs on the UI thread inside the
                                                // runnable.
                                                bridgeAction.execute();
                                            }
                                            break;
                                        }
                                    }
                                }
                            });
                            handled = true;
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case "kgonative": {
                        String command = link.getHost();
                        if (command != null && command.equals("resetserver")) {
                            AppConfig.getAppPreferences().edit().clear().apply();
                            if (AppConfig.getCurrentSitePreferences() != null) {
                                AppConfig.getCurrentSitePreferences().edit().clear().apply();
                            }
                            // clear the preferences of every known site
                            HashSet<String> sites = new HashSet<>();
                            // optJSONObject returns null for a missing "sites" entry instead of
                            // throwing, so a missing list just clears no per-site preferences.
                            JSONObject sitesConfig = AppConfig.getSitesConfig() != null ? AppConfig.getSitesConfig().optJSONObject("sites") : null;
                            if (sitesConfig != null) {
                                // Each key of the config's sites object is taken as a site id.
                                Iterator<String> sitesKeys = sitesConfig.keys();
                                while (sitesKeys.hasNext()) {
                                    sites.add(sitesKeys.next());
                                }
                            }
                            for (String siteId : sites) {
                                // Sites with no preferences object are skipped.
                                SharedPreferences preferences = AppConfig.getSharedPreferences(siteId);
                                if (preferences != null) {
                                    preferences.edit().clear().apply();
                                }
                            }
                            // Network state is cleared before initNetwork, so initialization
                            // starts from the wiped preferences.
                            NetworkManager.clearNetworkState();
                            NetworkManager.initNetwork(activity);
                            // The app URL is resolved and handed to switchApp, which drops the
                            // caches and shows the splash when it matches the current site.
                            switchApp(activity, LinkRouter.resolver.resolve(KurogoApplication.getAppUrl()));
                        } else {
                            handled = false;
                        }
                        break;
                    }
                    case "data":
                        // data: urls are left to the WebView
                        handled = false;
                        break;
                    default:
                        // mailto, sms, tel, email, phone and any other scheme
                        FileUtils.openExternally(activity, link.getUrl());
                        break;
                }
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (handled && activity != null) {
            activity.hideBottomLoader();
        }
        return handled;
    }

    /**
     * Handles a login link that names an authority: it adds the referer, then either launches
     * AuthCallback as a coroutine or loads the page directly through HeaderLoader. Links without
     * an authority go to launchLoginOrPage.
     */
    public static void requireLoginThenOpen(ModuleActivity activity, ResolvedLink link) {
        BaseFragment fragment = activity.getCurrentFragment();
        if (fragment != null) {
            showLoaderOnScreenChange(fragment, activity);
        }
        // url is read before the referer parameter is added, so HeaderLoader gets the URL without
        // _kgologin_referer_url while nextUrl includes it.
        if (LoginUrlChecker.hasAuthority(link)) {
            String url = link.getAbsoluteUrl();
            String refererUrl = LoginUrlChecker.getRefererUrl(activity, link);
            ((MutableUrl) link).addParam("_kgologin_referer_url", refererUrl);
            String nextUrl = link.getAbsoluteUrl();
            HeaderLoader headerLoader = new HeaderLoader(activity, url);
            // GlobalScope is the coroutine scope, so the auth coroutine is not tied to this
            // activity's lifecycle.
            AuthRequest authRequest = new AuthRequest(activity, GlobalScope.INSTANCE, nextUrl);
            KgoUrl authUrl = LinkRouter.resolver.resolve(authRequest.url);
            if (authUrl != null) {
                Map<String, List<String>> urlParams = authUrl.getAllQueryParams();
                if (urlParams != null) {
                    // The first _kgologin_authority value of the auth request URL decides the
                    // path: with one, AuthCallback runs as a coroutine and the method returns; with
                    // none, headerLoader runs directly.
                    List<String> authorities = urlParams.get("_kgologin_authority");
                    if (authorities != null) {
                        String authority = CollectionsKt.firstOrNull(authorities);
                        if (authority != null) {
                            BuildersKt.launch(authRequest.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new AuthCallback(authRequest, authority, headerLoader));
                            return;
                        }
                    }
                }
            }
            // Reached when the auth URL does not resolve, has no query parameters or has no
            // authority value.
            headerLoader.invoke();
        } else {
            launchLoginOrPage(activity, link);
        }
    }

    /**
     * Runs the authority login flow only when the link names an authority whose LoginKeys key is
     * already in the app preferences. For example, _kgologin_authority=x needs authorityKey("x")
     * to be stored. Everything else goes to launchLoginOrPage.
     */
    public static void openWithLoginCheck(ModuleActivity activity, ResolvedLink link) {
        // A null current fragment is accepted; showLoaderOnScreenChange then only clears the
        // title.
        showLoaderOnScreenChange(activity.getCurrentFragment(), activity);
        SharedPreferences prefs = AppConfig.getAppPreferences();
        if (LoginUrlChecker.hasAuthority(link)
                && prefs.contains(LoginKeys.authorityKey(link.getParam("_kgologin_authority")))) {
            requireLoginThenOpen(activity, link);
        } else {
            launchLoginOrPage(activity, link);
        }
    }

    /**
     * A navigation parent that is a real URL first tries a pop back to that page and otherwise
     * opens with mayPop true. The keywords none, module, site and current, or no parent at all,
     * open with mayPop true only for "external" links.
     */
    public static void navigateToUrl(ModuleActivity activity, ResolvedLink link) {
        BaseFragment baseFragment = activity.getCurrentFragment();
        String navGroup = link.getNavigationParent();
        if (navGroup != null && !navGroup.equals("none") && !navGroup.equals("module")
                && !navGroup.equals("site") && !navGroup.equals("current")) {
            KgoUrl parentUrl = LinkRouter.resolver.resolve(Uri.decode(navGroup));
            if (parentUrl != null && parentUrl.isType("web") && baseFragment instanceof ContentFragment) {
                // popBackStackImmediate(name, 0) removes the entries above the one tagged with the
                // parent URL and keeps that entry on top.
                FragmentManager fm = activity.getSupportFragmentManager();
                // When the parent is found and popping to it succeeds and a fragment is then on screen,
                // navigation ends here; otherwise it falls through to openUrl.
                if (fm.findFragmentByTag(parentUrl.getUrl()) != null && fm.popBackStackImmediate(parentUrl.getUrl(), 0)) {
                    if (activity.getCurrentFragment() != null) {
                        return;
                    }
                    Log.w(TAG, "bad nav to custom parent: " + parentUrl.getUrl());
                }
            }
            // A failed custom-parent pop still opens the link with mayPop true.
            openUrl(activity, link, true);
        } else {
            // Only a link typed "external" may pop here.
            openUrl(activity, link, "external".equals(link.getLinkType()));
        }
    }

    /**
     * Unlike openUrl, this drops the request entirely when the app is in the background.
     */
    public static void navigate(ModuleActivity activity, ResolvedLink resolvedLink) {
        if (!KurogoApplication.isInForeground()) {
            Log.e(TAG, "App is not in the foreground");
            return;
        }
        if (resolvedLink == null) {
            // A null link goes to openUrl, which falls back to the site home URL.
            openUrl(activity, resolvedLink, true);
            return;
        }
        // A link handleUrl handled needs nothing more; it may already have opened an app, switched
        // site or started a plugin.
        if (handleUrl(activity, resolvedLink)) {
            return;
        }
        BaseFragment baseFragment = activity.getCurrentFragment();
        String navGroup = resolvedLink.getNavigationParent();
        // The constant-first equals calls let a null group pass this test, so it reaches
        // Uri.decode and the resolver.
        if (!"none".equals(navGroup) && !"module".equals(navGroup) && !"site".equals(navGroup)
                && !"current".equals(navGroup)) {
            KgoUrl parentUrl = LinkRouter.resolver.resolve(Uri.decode(navGroup));
            if (parentUrl != null && parentUrl.isType("web") && baseFragment instanceof ContentFragment) {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.findFragmentByTag(parentUrl.getUrl()) != null && fm.popBackStackImmediate(parentUrl.getUrl(), 0)) {
                    if (activity.getCurrentFragment() != null) {
                        return;
                    }
                    Log.w(TAG, "bad nav to custom parent: " + parentUrl.getUrl());
                }
            }
        }
        // Unlike openUrl, no loader is shown before the route loads.
        ModuleNavigator.loadRoute(activity, resolvedLink);
    }

    /**
     * Tries the app named by _kgourl_nativeappreference first, then an ACTION_VIEW intent on the
     * link's native URI. An empty reference, no URI or any exception returns false.
     */
    public static boolean openNativeApp(ModuleActivity activity, ResolvedLink link) {
        Log.w(TAG, "open native type");
        try {
            String nativeAppReference = link.getParam("_kgourl_nativeappreference");
            // The native URI is read before the reference check, so an exception from getNativeUri
            // also ends in false.
            Uri uri = link.getNativeUri();
            if (TextUtils.isEmpty(nativeAppReference)) {
                Log.w(TAG, "bad native app reference parameter");
                return false;
            }
            if (FileUtils.launchNativeApp(activity, nativeAppReference)) {
                return true;
            }
            if (uri != null) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Pops back to the entry named like the link and loads its route. When there is no such entry,
     * it pops one level. When nothing can be popped, it reloads the link in the current fragment,
     * which must then exist.
     */
    public static void pop(ModuleActivity activity, ResolvedLink resolvedLink) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        int index = findFragmentIndex(activity, resolvedLink);
        // Only a positive index pops to that entry; -1 from findFragmentIndex goes on to the
        // popBackStackImmediate() branch.
        if (index > 0) {
            // POP_BACK_STACK_INCLUSIVE removes the matched entry too, so loadRoute rebuilds that
            // page instead of reusing it. An entry id of 0 also takes the plain-pop branch.
            if (fragmentManager.popBackStackImmediate(index, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                ModuleNavigator.loadRoute(activity, resolvedLink);
            }
        } else if (fragmentManager.popBackStackImmediate()) {
            ModuleNavigator.loadRoute(activity, resolvedLink);
        } else {
            // Nothing could be popped, so the link is loaded in the fragment already on screen.
            activity.getCurrentFragment().loadLink(resolvedLink);
        }
    }

    /**
     * Ignores a null or finishing activity. An "external" link goes to openUrl without popping;
     * otherwise, an unhandled link shows the loader and loads as a route.
     */
    public static void openUrlInActivity(ModuleActivity activity, ResolvedLink link) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if ("external".equals(link.getLinkType())) {
            openUrl(activity, link, false);
            return;
        }
        if (handleUrl(activity, link)) {
            return;
        }
        BaseFragment baseFragment = activity.getCurrentFragment();
        if (baseFragment != null) {
            showLoaderOnScreenChange(baseFragment, activity);
        }
        ModuleNavigator.loadRoute(activity, link);
    }

    public static void setReturningFromLogin(boolean returning) {
        isReturningFromLogin = returning;
    }

    /**
     * Replaces the whole task with a ModuleActivity for rootUrl, clears isLoginPending and
     * finishes the caller.
     */
    public static void startModuleActivity(AppCompatActivity activity, String rootUrl) {
        Intent intent = ModuleActivity.createIntent(activity, rootUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        isLoginPending = false;
        activity.finish();
    }

    /**
     * Looks up the page's navigation group in the cached sites map and returns that entry's link,
     * or null when headers, group, cache or entry are missing.
     */
    public static ResolvedLink getPendingUrl(ContentFragment contentFragment) {
        PageHeaders headers = contentFragment.pageHeaders;
        ResolvedLink destinationUrl = null;
        if (headers != null && !TextUtils.isEmpty(contentFragment.pageHeaders.navigationGroup)) {
            String id = contentFragment.pageHeaders.navigationGroup;
            if (SiteSettings.getCachedSites() != null) {
                // Entries of the cached sites map must be CachedHeader objects for this cast to
                // hold.
                CachedHeader cachedHeader = (CachedHeader) SiteSettings.getCachedSites().get(id);
                if (cachedHeader != null) {
                    destinationUrl = cachedHeader.link;
                }
            }
        }
        return destinationUrl;
    }

    /**
     * Works like startModuleActivity, but marks the new intent as a site switch when the current
     * intent has extras that lack _kgologin_from_url. An intent with no extras at all gets no
     * marker.
     */
    public static void switchSiteUrl(AppCompatActivity activity, String rootUrl) {
        Intent intent = ModuleActivity.createIntent(activity, rootUrl);
        Bundle extras = activity.getIntent().getExtras();
        if (extras != null && !extras.containsKey("_kgologin_from_url")) {
            intent.putExtra(LoginActivity.SITE_SWITCH_EXTRA, "true");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        isLoginPending = false;
        activity.finish();
    }

    /**
     * "text/calendar" or any document type counts. For example, "application/vnd.ms-excel" is true
     * and "text/html" is false.
     */
    public static boolean isCalendarOrDocument(String contentType) {
        return "text/calendar".equals(contentType) || isDocumentType(contentType);
    }

    /**
     * Invokes the callback on the caller's thread.
     */
    public static void runCallback(Function0 callback) {
        callback.invoke();
    }

    /**
     * Goes back one step. The order is: reset a content page that has moved, pop to its named
     * parent, pop one entry, pop to the top entry's name, go to the referer URL, and last the
     * pending group page or home.
     */
    public static void navigateBack(ModuleActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // go home if nothing else will cause us to exit
        if (goHomeIfEmpty(activity, fm)) {
            return;
        }

        BaseFragment baseFragment = activity.getCurrentFragment();
        // Taken before the pop runs, so a later entry count below this value shows that the call removed
        // entries.
        int preCount = fm.getBackStackEntryCount();

        // First back press on a content page that has moved away from its original URL: clear the
        // last URL, mark the fragment and reload it with a null link, leaving the stack alone.
        // alreadyNavigatedBack makes the next press go on to the parent link and the stack below.
        if (baseFragment != null
                && baseFragment instanceof ContentFragment
                && !isOriginalUrlUnchanged(baseFragment)
                && !((ContentFragment) baseFragment).alreadyNavigatedBack) {
            ContentFragment contentFragment = (ContentFragment) baseFragment;
            contentFragment.setLastUrl(null);
            contentFragment.alreadyNavigatedBack = true;
            baseFragment.loadLink(null);
            return;
        }
        // A page whose link names its parent goes back to that parent.
        ResolvedLink pageLink = baseFragment instanceof ContentFragment
                ? LinkRouter.resolver.resolve(((ContentFragment) baseFragment).url) : null;
        // getParentUrl returns null for the keywords current, none and module, so those pages skip
        // to the plain pop.
        ResolvedLink parentLink = pageLink != null ? getParentUrl(pageLink) : null;
        if (parentLink != null) {
            pop(activity, parentLink);
            return;
        }
        // The plain pop is tried only after the content-page reset and the parent pop have not
        // returned.
        if (fm.popBackStackImmediate()) {
            BaseFragment fragment = activity.getCurrentFragment();
            if (fragment != null) {
                if (fragment instanceof ContentFragment) {
                    ContentFragment contentFragment = (ContentFragment) fragment;
                    // the pop is done, so the last url must not come up again when going back
                    String lastUrl = contentFragment.lastUrl;
                    contentFragment.setLastUrl(null);
                    if (lastUrl != null) {
                        fragment.loadLink(LinkRouter.resolver.resolve(lastUrl));
                    } else {
                        // With no last URL, the revealed page is marked so its next back press
                        // moves on past the reset step.
                        contentFragment.alreadyNavigatedBack = true;
                        fragment.loadLink(null);
                    }
                    return;
                }
                // A non-content fragment is reloaded only when the entry count really dropped;
                // otherwise the top-entry step below runs.
                if (fm.getBackStackEntryCount() < preCount) {
                    fragment.loadLink(null);
                    return;
                }
            }
        }
        // The count is read again, because the plain pop above may have removed entries.
        int count = fm.getBackStackEntryCount();
        if (count >= 1) {
            // With flag 0 the named entry stays, and because it is the top entry, a name match
            // there leaves nothing to pop.
            FragmentManager.BackStackEntry record = fm.getBackStackEntryAt(count - 1);
            // When popping to the top entry's name fails, that URL is loaded as a route
            // instead.
            if (!fm.popBackStackImmediate(record.getName(), 0)) {
                ModuleNavigator.loadUrl(activity, record.getName());
                return;
            }
            BaseFragment fragment = activity.getCurrentFragment();
            // After a successful pop, the revealed fragment is reloaded only if the stack actually
            // shrank.
            if (fragment != null && fm.getBackStackEntryCount() < count) {
                fragment.loadLink(null);
                return;
            }
        } else {
            // This branch runs with an empty back stack, so count is 0 here.
            BaseFragment fragment = activity.getCurrentFragment();
            if (fragment != null && !TextUtils.isEmpty(fragment.referUrl)) {
                // no more fragments on stack, go back to the refer url
                ResolvedLink parentUrl = LinkRouter.resolver.resolve(fragment.referUrl);
                // The referer is used only when a fragment tagged with its URL still exists;
                // otherwise the code falls through to home.
                if (parentUrl != null && fm.findFragmentByTag(parentUrl.getUrl()) != null) {
                    if (fm.popBackStackImmediate(parentUrl.getUrl(), 0)) {
                        BaseFragment popped = activity.getCurrentFragment();
                        if (popped != null && fm.getBackStackEntryCount() < count) {
                            popped.loadLink(null);
                            return;
                        }
                    }
                    // The referer page is loaded as a route when popping to it did not end the
                    // method.
                    ModuleNavigator.loadRoute(activity, parentUrl);
                    return;
                }
            } else {
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }
        // A path that did not return above ends at home, or at the pending page below.
        Log.w(TAG, "pop fell through, error to home");
        // A page of a navigation group entered from another page returns to that page above home.
        ResolvedLink pendingLink = baseFragment instanceof ContentFragment
                ? getPendingUrl((ContentFragment) baseFragment) : null;
        // The pending page is used only when its URL differs from the current page's URL, so a
        // group page never reloads itself. The cast holds because a non-null pendingLink comes
        // only from a ContentFragment.
        if (pendingLink != null && !pendingLink.getUrl().equals(((ContentFragment) baseFragment).url)) {
            ModuleNavigator.popToHomeAndLoad(activity, pendingLink);
            return;
        }
        // Every other path ends at the site home.
        goHome(activity);
    }

    /**
     * A calendar is imported and a document is downloaded; any other content type, including null,
     * does nothing.
     */
    public static void downloadFile(ModuleActivity activity, ResolvedLink link, String contentType) {
        if ("text/calendar".equals(contentType)) {
            FileDownloader.importCalendar(activity, link.getUrl());
        } else if (isDocumentType(contentType)) {
            new FileDownloader(link.getUrl(), activity).execute();
        }
    }

    /**
     * Null is false, "application/pdf" must match exactly, and the other types match by prefix.
     * For example, "application/pdf; x=1" is false, while "application/vnd.ms-excel" is true.
     */
    public static boolean isDocumentType(String contentType) {
        if (contentType == null) {
            return false;
        }
        if (contentType.equals("application/pdf")) {
            return true;
        }
        return contentType.startsWith("application/msword") || contentType.startsWith("application/vnd");
    }

    /**
     * True when the keyguard is secured, for example by a PIN, pattern or password. This assumes
     * the system service is present.
     */
    public static boolean isDeviceSecure(Context context) {
        return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardSecure();
    }

    /**
     * setFlags replaces any flags the intent already had. A request code of 0 means a plain start
     * with no result, so 0 cannot be used as a result code through this method.
     */
    public static void startIntent(AppCompatActivity activity, Intent intent, int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 the activity starts with no result expected.
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Shows the bottom loader while the screen changes and clears the action bar title.
     */
    public static void showLoaderOnScreenChange(final BaseFragment fragment, final ModuleActivity activity) {
        // The fragment's isAdded state is checked when the runnable runs, not when this method is
        // called.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(TAG, "screen change shows loader");
                // The loader swap happens only when the fragment is added; the title is cleared
                // either way.
                if (fragment != null && fragment.isAdded()) {
                    fragment.hideLoader();
                    activity.showBottomLoader();
                }
                if (activity.getSupportActionBar() != null) {
                    activity.getSupportActionBar().setTitle("");
                }
            }
        });
    }

    /**
     * Builds a dialog that cannot be cancelled, with retry and sign-out buttons wrapping the two
     * callbacks. The dialog is created on the calling thread, shown through runOnUiThread and
     * returned, possibly before it is visible.
     */
    public static AlertDialog showBiometricPrompt(Activity activity, Function0<Unit> onRetry, Function0<Unit> onSignOut) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(StringResources.biometric_challenge_canceled_message);
        builder.setCancelable(false);
        builder.setPositiveButton(StringResources.common_retry, new RetryOnClick(onRetry));
        builder.setNegativeButton(StringResources.sign_out, new DismissOnClick(onSignOut));
        AlertDialog dialog = builder.create();
        activity.runOnUiThread(() -> dialog.show());
        return dialog;
    }

    public static void invokeCallback(Function0 listener) {
        listener.invoke();
    }

    /**
     * Stores the path as a toolbar tag under R.id.content_frame, shows the loader and asks for the
     * device credential. When the system gives no intent, the tag is cleared and the path is
     * fetched at once. A missing KeyguardManager does nothing.
     */
    public static Unit requestDeviceCredential(ModuleActivity activity, String path) {
        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // createConfirmDeviceCredentialIntent returns null when no secure lock is set, which
            // leads to the direct fetch below.
            Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                    activity.getString(StringResources.opt_title),
                    activity.getString(StringResources.confirm_credential_msg));
            // The tag is set before the credential screen starts, so the path is there when the
            // result comes back.
            activity.getToolbar().setTag(R.id.content_frame, path);
            showLoaderOnScreenChange(activity.getCurrentFragment(), activity);
            if (intent != null) {
                activity.startActivityForResult(intent, ModuleActivity.DEVICE_CREDENTIAL_REQUEST);
            } else {
                activity.getToolbar().setTag(R.id.content_frame, null);
                ModuleNavigator.fetchUrl(activity, path);
            }
        }
        return Unit.INSTANCE;
    }

    /**
     * In-app login links show the loader and then use the stored-authority flow, or else a
     * LoginFragmentRunnable on the UI thread. Other login links open TabLoginActivity.
     */
    public static void launchLoginOrPage(ModuleActivity activity, ResolvedLink link) {
        if (LoginUrlChecker.isInAppLogin(link)) {
            showLoaderOnScreenChange(activity.getCurrentFragment(), activity);
            // The same stored-authority test as openWithLoginCheck. A link arriving from there has
            // already failed it, so it goes to the login fragment.
            if (LoginUrlChecker.hasAuthority(link)
                    && AppConfig.getAppPreferences().contains(LoginKeys.authorityKey(link.getParam("_kgologin_authority")))) {
                requireLoginThenOpen(activity, link);
            } else {
                FragmentManager fm = activity.getSupportFragmentManager();
                activity.runOnUiThread(new LoginFragmentRunnable(activity, link, fm));
            }
        } else {
            // The tab login starts through startIntent, which clears the task; its result returns
            // only if REQUEST_CODE is not 0.
            Intent intent = TabLoginActivity.createIntent(activity, link);
            startIntent(activity, intent, TabLoginActivity.REQUEST_CODE);
        }
    }

    /**
     * Finds the back stack entry named exactly like the link's URL. For example, with entries
     * [home, a, b] and link "a", it returns the id of entry 1; with link "home" it returns -1.
     */
    public static int findFragmentIndex(ModuleActivity activity, ResolvedLink link) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // Scans from the top entry down to entry 1; entry 0 is never compared, so a match there
        // yields -1. The value returned is the id of the matching entry, not the loop index.
        for (int index = fm.getBackStackEntryCount() - 1; index > 0; index--) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(index);
            if (entry.getName() != null) {
                if (entry.getName().equals(link.getUrl())) {
                    return entry.getId();
                }
            }
        }
        return -1;
    }

    /**
     * Finds the navigation parent of the link: {@code null} for current, none and module,
     * the home URL for site, else the decoded parent or the login referer URL.
     */
    public static ResolvedLink getParentUrl(ResolvedLink link) {
        // A non-empty navigation parent always decides the result, so the referer parameter is
        // used only when no parent is set.
        if (!TextUtils.isEmpty(link.getNavigationParent())) {
            String group = link.getNavigationParent();
            if (!"current".equals(group) && !"none".equals(group) && !"module".equals(group)) {
                // "site" maps to the current SiteSettings.homeUrl.
                if ("site".equals(group)) {
                    return LinkRouter.resolver.resolve(SiteSettings.homeUrl);
                }
                try {
                    // URLDecoder also turns '+' into a space, which Uri.decode in navigateToUrl
                    // does not.
                    return LinkRouter.resolver.resolve(URLDecoder.decode(link.getNavigationParent(), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Log.e(TAG, "error with Nav parent decoding for Auth API " + e.getMessage());
                    return null;
                }
            }
            return null;
        }
        // The referer is decoded through LoginUrlChecker before resolving.
        if (link.hasParam("_kgologin_referer_url")) {
            return LinkRouter.resolver.resolve(LoginUrlChecker.getDecodedParam(link, "_kgologin_referer_url"));
        }
        return null;
    }

    /**
     * Pops to the bottom entry, hides the action bar on home unless the home-title setting is
     * "true", and loads the home URL.
     */
    public static void goHome(ModuleActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // Popping entry 0's id with flag 0 keeps entry 0 and removes everything above it.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(fragmentManager.getBackStackEntryAt(0).getId(), 0);
        }
        // parseBoolean is true only for "true" in any case, so a null or other title value hides
        // the bar whenever a site config is cached.
        if (SiteSettings.getCachedSiteConfig() != null && !Boolean.parseBoolean(SiteSettings.getHomeTitle())
                && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }
        ModuleNavigator.loadUrl(activity, SiteSettings.homeUrl);
    }

    /**
     * Goes home and returns true when the back stack has no entries, so callers can stop.
     */
    public static boolean goHomeIfEmpty(ModuleActivity activity, FragmentManager fragmentManager) {
        if (fragmentManager.getBackStackEntryCount() < 1) {
            goHome(activity);
            return true;
        }
        return false;
    }

    /**
     * Returns the fragment at the given depth of the back stack, 0 being the top entry.
     */
    public static BaseFragment getFragmentAtDepth(ModuleActivity activity, int depth) {
        // The fragment is found by the entry's name used as a fragment tag; an unnamed entry
        // returns null.
        FragmentManager fm = activity.getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Depth is counted from the top. With 3 entries, depth 0 gives entry 2, depth 2 gives
        // entry 0, and depth 3 gives null.
        int position = depth + 1;
        if (count >= position) {
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(count - position);
            if (!TextUtils.isEmpty(entry.getName())) {
                return (BaseFragment) fm.findFragmentByTag(entry.getName());
            }
        }
        return null;
    }

    /**
     * Returns true if the last accessed URL of the content fragment matches its original URL.
     */
    public static boolean isOriginalUrlUnchanged(BaseFragment fragment) {
        // Any non-content fragment counts as changed, returning false.
        if (fragment instanceof ContentFragment) {
            ContentFragment contentFragment = (ContentFragment) fragment;
            KgoUrl originalUrl = LinkRouter.resolver.resolve(contentFragment.originalUrl);
            KgoUrl lastAccessedUrl = LinkRouter.resolver.resolve(contentFragment.lastUrl);
            if (originalUrl != null && lastAccessedUrl != null) {
                // A last URL whose navigation parent is "current" counts as unchanged, whatever it
                // points to.
                if ("current".equalsIgnoreCase(lastAccessedUrl.getNavigationParent())) {
                    return true;
                }
                UrlHelper helper = UrlHelper.INSTANCE;
                // Scheme, host and path are always compared; query and fragment are compared only
                // as criteria.isIncludeQuery() and isIncludeFragment() say.
                UrlHelper.Criteria criteria = new UrlHelper.Criteria(UrlHelper.Criteria.UrlType.EXTERNAL, true, false);
                Uri uri = helper.resolveUri(originalUrl, criteria);
                Uri uriLastAccessed = helper.resolveUri(lastAccessedUrl, criteria);
                UrlHelper.MatchResult matchResult;
                if (uri != null && uriLastAccessed != null) {
                    boolean matchesScheme = Intrinsics.areEqual(uri.getScheme(), uriLastAccessed.getScheme());
                    boolean matchesHost = Intrinsics.areEqual(uri.getHost(), uriLastAccessed.getHost());
                    boolean matchesPath = Intrinsics.areEqual(uri.getPath(), uriLastAccessed.getPath());
                    boolean matchesQuery;
                    if (criteria.isIncludeQuery()) {
                        matchesQuery = Intrinsics.areEqual(helper.queryParams(uri), helper.queryParams(uriLastAccessed));
                    } else {
                        matchesQuery = true;
                    }
                    boolean matchesFragment;
                    if (criteria.isIncludeFragment()) {
                        matchesFragment = Intrinsics.areEqual(uri.getFragment(), uriLastAccessed.getFragment());
                    } else {
                        matchesFragment = true;
                    }
                    matchResult = matchesScheme && matchesHost && matchesPath && matchesQuery && matchesFragment
                            ? UrlHelper.MatchResult.Match.INSTANCE
                            : new UrlHelper.MatchResult.Mismatch(criteria, false, !matchesScheme, !matchesHost,
                                    !matchesPath, !matchesQuery, !matchesFragment);
                } else {
                    // When either URL cannot be turned into a Uri, the result is a mismatch, and
                    // navigateBack treats that page as changed.
                    matchResult = new UrlHelper.MatchResult.Mismatch(criteria, true, false, false, false, false, false);
                }
                // Returns true only for a full match.
                return matchResult instanceof UrlHelper.MatchResult.Match;
            }
        }
        return false;
    }

    /**
     * Starts the error screen in a fresh task. While the app is in the background, the error is
     * only logged.
     */
    public static void showErrorActivity(Context context, ParseError error) {
        if (!KurogoApplication.isInForeground()) {
            Log.w(TAG, "cannot display error: " + error.message);
            return;
        }
        Intent intent = ErrorActivity.createIntent(context, error);
        // A BaseActivity context starts the error screen itself; any other context uses the
        // tracked current activity, which must not be null.
        if (context instanceof BaseActivity) {
            Activity activity = (AppCompatActivity) context;
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        } else {
            Activity activity = KurogoApplication.activityTracker.getCurrentActivity();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * Replaces the content frame with a new splash fragment, unless the activity is null or
     * finishing.
     */
    public static void showSplash(ModuleActivity activity, boolean checkLocationBeforeHello) {
        if (activity != null && !activity.isFinishing()) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().hide();
            }
            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment splashFragment = new SplashFragment();
            Bundle args = new Bundle();
            args.putBoolean("shouldCheckLocationBeforeHello", checkLocationBeforeHello);
            splashFragment.setArguments(args);
            // replace is not followed by addToBackStack, so the splash adds no back stack entry.
            transaction.replace(R.id.content_frame, splashFragment, SplashFragment.TAG);
            transaction.commit();
            // The transaction is applied at once, so the splash is in place when this method
            // returns.
            fm.executePendingTransactions();
            return;
        }
        Log.w(TAG, "cannot set splash fragment");
    }

    /**
     * Opens a link: null means the site home; handled links stop at handleUrl; unhandled ones may
     * show the loader and then load as a route.
     */
    public static void openUrl(ModuleActivity activity, ResolvedLink link, boolean mayPop) {
        if (link == null) {
            // When the home URL does not resolve either, nothing is opened.
            link = LinkRouter.resolver.resolve(SiteSettings.homeUrl);
            Log.e(TAG, "null parameter, going to site home");
        }
        if (link != null && !handleUrl(activity, link)) {
            // internal pages keep the current screen unless the caller may pop
            if (!isNavigatingBack && (mayPop || !(link.hasParam("_kgourl_nativebrowser")
                    && "internal_page".equals(link.getParam("_kgourl_nativebrowser"))))) {
                // For example, with isNavigatingBack false, mayPop false and
                // _kgourl_nativebrowser=internal_page, no loader is shown. Once isNavigatingBack
                // is true, no loader is shown at all.
                showLoaderOnScreenChange(activity.getCurrentFragment(), activity);
            }
            // The route loads whether or not the loader was shown.
            ModuleNavigator.loadRoute(activity, link);
        }
    }
}
