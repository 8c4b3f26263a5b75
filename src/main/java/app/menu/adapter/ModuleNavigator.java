/*
 * Turns URLs into displayed pages for a ModuleActivity. loadUrl, loadHome and popToHomeAndLoad
 * resolve a link and call loadRoute, which lets UrlRouter claim the link and otherwise requests
 * the page through NetworkClient with a PageCallback. parseResponse splits a response into base
 * URL, body, MIME type and charset. createFragment picks the kind of fragment from the link's
 * flags and params, and commitFragment swaps that fragment into the content frame, tagged with the
 * URL, and fills its web view through displayContent. The static commitNow flag and UrlRouter's
 * login flags are shared state read and reset here.
 */
package app.menu.adapter;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.R;
import app.fragment.BaseFragment;
import app.fragments.BrowserFragment;
import app.fragment.ContentFragment;
import app.fragments.PageFragment;
import app.page.header.PageHeaders;
import app.network2.NetworkClient;
import app.settings.SiteSettings;
import app.url.KgoUrl;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.util.ErrorReporter;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

/*
 * Used to navigate between modules and fragments of specific activities
 */
public class ModuleNavigator {
    private static final String TAG = ModuleNavigator.class.getSimpleName();

    /**
     * One-shot switch: when set, the next commitFragment commits while allowing state loss and
     * then clears the switch.
     */
    public static boolean commitNow = false;

    // Result: [0] base URL, [1] body, [2] MIME type, [3] charset
    public static String[] parseResponse(Response response) {
        // Returns null when there is no body or reading it fails. Slots 2 and 3 fall back to
        // text/html and utf-8 when the response has no usable content type.
        ResponseBody body = response.body();
        if (body != null) {
            MediaType mediaType = body.contentType();
            String[] result = new String[4];
            if (mediaType == null || TextUtils.isEmpty(mediaType.toString())) {
                result[2] = "text/html";
                result[3] = "utf-8";
            } else {
                // The limit of 2 keeps everything after the first ';' together. For example,
                // "text/html; charset=utf-8" gives "text/html" and " charset=utf-8"; only the
                // charset parameter names the encoding, and images keep the one they are read with.
                String[] types = mediaType.toString().split(";", 2);
                if (types.length == 0) {
                    result[2] = "text/html";
                    result[3] = "utf-8";
                } else {
                    result[2] = TextUtils.isEmpty(types[0]) ? "text/html" : types[0].trim();
                    if (types.length > 1) {
                        Charset charset = mediaType.charset();
                        // When parameters are present, the declared charset wins. For example,
                        // "text/html; charset=iso-8859-1" gives ISO-8859-1, while "text/html;
                        // foo=bar" declares none and falls back to utf-8.
                        result[3] = isImageType(result[2]) ? StandardCharsets.ISO_8859_1.name() : charset != null ? charset.name() : "utf-8";
                    } else {
                        // With no parameters, "image/png" gives ISO-8859-1 and "text/plain" gives
                        // utf-8.
                        result[3] = isImageType(result[2]) ? StandardCharsets.ISO_8859_1.name() : "utf-8";
                    }
                }
            }
            // This is the request that produced the response, after any redirects, so relative
            // links in the page resolve against where it really came from.
            result[0] = response.request().url().toString();
            try {
                if (isImageType(result[2])) {
                    // ISO-8859-1 maps each byte to exactly one char, so displayContent can get the
                    // same bytes back with getBytes.
                    result[1] = new String(body.bytes(), StandardCharsets.ISO_8859_1);
                } else if (isWebViewType(result[2])) {
                    result[1] = body.string();
                }
                // For types that isWebViewType rejects, such as application/pdf or audio/mpeg,
                // slot 1 stays null but the array is still returned.
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "i/o exception in fragment: " + e.getMessage());
                ErrorReporter.report(112, null);
                Log.w(TAG, "have a Kurogo Error");
                return null;
            }
        }
        return null;
    }

    public static void loadUrl(final ModuleActivity moduleActivity, String url) {
        final ResolvedLink link = LinkRouter.resolver.resolve(url);
        // A null or unresolvable URL falls back to the site home through loadHome.
        if (url == null || link == null) {
            Log.e(TAG, "URL string passed to fragment maker is null, going back home instead.");
            loadHome(moduleActivity);
            return;
        }
        loadRoute(moduleActivity, link);
    }

    public static void loadRoute(final ModuleActivity moduleActivity, final ResolvedLink resolvedLink) {
        // Captured before UrlRouter sees the link and set back afterwards, so the page request
        // below starts from this fragment.
        BaseFragment curFragment = moduleActivity.getCurrentFragment();
        // True means UrlRouter handled the link itself, and no page is fetched.
        if (UrlRouter.handleUrl(moduleActivity, resolvedLink)) {
            return;
        }
        moduleActivity.setCurrentFragment(curFragment);
        final PageCallback pageCallback = new PageCallback(moduleActivity, resolvedLink);
        Request.Builder requestBuilder = NetworkClient.newRequestBuilder(resolvedLink.getUrl());
        // When NetworkClient gives no builder, nothing is requested.
        if (requestBuilder != null) {
            if (curFragment != null) {
                // The tag is the URL that commitFragment gave this fragment, so it serves as the
                // Referer; reloading the same URL sends none.
                String url = curFragment.getTag();
                // displayContent hides this loader once the page is in the web view.
                moduleActivity.showBottomLoader();
                if (url != null && !url.equals(resolvedLink.getUrl())) {
                    requestBuilder.header("Referer", url);
                }
            }
            Request request = requestBuilder.build();
            // After login, the request is rebuilt with FORCE_NETWORK and the flag is cleared, so only the
            // first load after login takes this path.
            if (UrlRouter.isReturningFromLogin) {
                OkHttpClient client = NetworkClient.getClient();
                Request.Builder newBuilder = request.newBuilder();
                newBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                client.newCall(newBuilder.build()).enqueue(pageCallback);
                UrlRouter.setReturningFromLogin(false);
                return;
            }
            NetworkClient.getClient().newCall(request).enqueue(pageCallback);
        }
    }

    /**
     * Tries the site home URL first and the manifest home URL second. If neither resolves, nothing
     * is loaded.
     */
    public static void loadHome(final ModuleActivity moduleActivity) {
        ResolvedLink homeLink = LinkRouter.resolver.resolve(SiteSettings.homeUrl);
        if (SiteSettings.homeUrl == null || homeLink == null) {
            Log.e(TAG, "Site home URL is null, trying manifest home URL instead.");
            ResolvedLink manifestLink = LinkRouter.resolver.resolve(KurogoApplication.getManifestHomeUrl());
            if (manifestLink != null) {
                loadRoute(moduleActivity, manifestLink);
                return;
            }
            return;
        }
        loadRoute(moduleActivity, homeLink);
    }

    public static boolean isWebViewType(String str) {
        return (str.equals("application/pdf") || str.equals("image/*") || str.contains("audio/")) ? false : true;
    }

    public static void fetchUrl(final ModuleActivity moduleActivity, String url) {
        // Both callbacks below clear UrlRouter's login flags, so after this fetch the next
        // loadRoute does not force a network load.
        moduleActivity.setLoggingIn(true);
        // An empty or unresolvable URL is replaced by the site home URL. If that doesn't resolve
        // either, link is null and no request is made.
        final ResolvedLink link = (TextUtils.isEmpty(url) || LinkRouter.resolver.resolve(url) == null) ? LinkRouter.resolver.resolve(SiteSettings.homeUrl) : LinkRouter.resolver.resolve(url);
        if (link != null) {
            NetworkClient.fetch(link.getUrl(), new Callback() {
                @Override
                public void onFailure(Call call, IOException iOException) {
                    PageCallback.reportFailure(iOException, moduleActivity);
                    UrlRouter.isLoginPending = false;
                    UrlRouter.setReturningFromLogin(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    PageCallback.handleResponse(moduleActivity, response, link);
                    UrlRouter.isLoginPending = false;
                    UrlRouter.setReturningFromLogin(false);
                    // Only a successful response clears the login loader tag on the toolbar.
                    moduleActivity.getToolbar().setTag(R.id.loginLoader, null);
                }

            });
        }
    }

    public static void popToHomeAndLoad(final ModuleActivity moduleActivity, final ResolvedLink resolvedLink) {
        // Flag 0 pops every entry above the one named by the home URL but keeps that entry. This
        // works because commitFragment names back-stack entries by URL.
        moduleActivity.getSupportFragmentManager().popBackStack(SiteSettings.homeUrl, 0);
        loadRoute(moduleActivity, resolvedLink);
    }

    /**
     * Without the "external" flag, the link gets a ContentFragment loading its URL. An external
     * link without "_kgourl_nativebrowser" gets a BrowserFragment. With that param set to
     * "internal_page", it gets a PageFragment. Any other value gives a ContentFragment only when
     * the current fragment is a ContentFragment whose original URL has the same host as the link,
     * and a BrowserFragment otherwise.
     */
    public static BaseFragment createFragment(ModuleActivity moduleActivity, PageHeaders pageHeaders, String title, ResolvedLink resolvedLink) {
        if (!resolvedLink.hasFlag("external")) {
            String url = resolvedLink.getUrl();
            ContentFragment contentFragment = new ContentFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            contentFragment.setArguments(bundle);
            contentFragment.pageHeaders = pageHeaders;
            contentFragment.setTitle(title);
            return contentFragment;
        } else if (!resolvedLink.hasParam("_kgourl_nativebrowser")) {
            return BrowserFragment.create(resolvedLink.getUrl());
        } else {
            BaseFragment fragment;
            if ("internal_page".equals(resolvedLink.getParam("_kgourl_nativebrowser"))) {
                PageFragment pageFragment = PageFragment.create(resolvedLink.getUrl());
                fragment = pageFragment;
                pageFragment.pageHeaders = pageHeaders;
            } else {
                BaseFragment curFragment = moduleActivity.getCurrentFragment();
                if (curFragment instanceof ContentFragment) {
                    KgoUrl originUrl = LinkRouter.resolver.resolve(((ContentFragment) curFragment).originalUrl);
                    if (originUrl != null && !TextUtils.isEmpty(originUrl.getUrl())) {
                        String host = Uri.parse(originUrl.getUrl()).getHost();
                        String linkHost = Uri.parse(resolvedLink.getUrl()).getHost();
                        // Same host as the current page: stay in an in-app content fragment
                        if (linkHost != null && linkHost.equals(host)) {
                            String url = resolvedLink.getUrl();
                            ContentFragment externalFragment = new ContentFragment();
                            Bundle extras = new Bundle();
                            extras.putString("url", url);
                            externalFragment.setArguments(extras);
                            externalFragment.pageHeaders = pageHeaders;
                            fragment = externalFragment;
                        } else {
                            fragment = null;
                        }
                    } else {
                        fragment = null;
                    }
                } else {
                    fragment = null;
                }
            }
            // Each branch above that found no in-app fragment ends here in a BrowserFragment,
            // which then receives the title.
            if (fragment == null) {
                fragment = BrowserFragment.create(resolvedLink.getUrl());
            }
            fragment.setTitle(title);
            return fragment;
        }
    }

    /**
     * Swaps baseFragment into the content frame, tagged with the link's URL, so that loadRoute can
     * later read that URL back as a Referer. Target "current" replaces the page without a
     * back-stack entry. Any other target also records the transaction under the URL.
     */
    public static void commitFragment(ModuleActivity moduleActivity, ResolvedLink resolvedLink, BaseFragment baseFragment, String[] responseParts) {
        FragmentManager supportFragmentManager = moduleActivity.getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        if ("current".equals(resolvedLink.getTarget())) {
            BaseFragment curFragment = moduleActivity.getCurrentFragment();
            if ((curFragment instanceof ContentFragment) && (baseFragment instanceof ContentFragment)) {
                // The replacement inherits the outgoing page's original URL, which createFragment
                // later compares hosts against.
                String originalUrl = ((ContentFragment) curFragment).originalUrl;
                ((ContentFragment) baseFragment).setOriginalUrl(originalUrl);
            }
            transaction.replace(R.id.content_frame, baseFragment, resolvedLink.getUrl());
        } else {
            transaction.replace(R.id.content_frame, baseFragment, resolvedLink.getUrl());
            String backStackName = resolvedLink.getUrl();
            // Add the transaction to the back stack under the URL
            if (!transaction.isAddToBackStackAllowed()) {
                throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
            }
            transaction.addToBackStack(backStackName);
        }

        // A page that arrives after the activity stopped is still committed.
        if (commitNow || supportFragmentManager.isStateSaved()) {
            transaction.commitAllowingStateLoss();
            commitNow = false;
        } else {
            transaction.commit();
        }

        // Runs the transaction now, so the fragment is attached before displayContent writes into
        // its web view.
        supportFragmentManager.executePendingTransactions();
        // responseParts must be the four-slot array produced by parseResponse.
        displayContent(baseFragment, responseParts);
        if (baseFragment instanceof ContentFragment) {
            ContentFragment contentFragment = (ContentFragment) baseFragment;
            if (contentFragment.pageHeaders != null) {
                // Reapplies the headers that createFragment stored on the fragment, now that the
                // fragment is attached.
                contentFragment.setPageHeaders(contentFragment.pageHeaders);
            }
        } else if (baseFragment instanceof BrowserFragment) {
            BrowserFragment browserFragment = (BrowserFragment) baseFragment;
            if (browserFragment.pageHeaders != null) {
                ModuleActivity module = (ModuleActivity) browserFragment.getActivity();
                if (module == null) {
                    Log.w(BrowserFragment.TAG, "Activity is null when setting UI for page options.");
                } else {
                    PageHeaders data = browserFragment.pageHeaders;
                    if (data != null) {
                        // The pull-to-refresh setting is also kept in the view's tag.
                        browserFragment.swipeRefresh.setEnabled(data.pullToRefresh);
                        browserFragment.swipeRefresh.setTag(Boolean.valueOf(data.pullToRefresh));
                    } else {
                        browserFragment.swipeRefresh.setEnabled(false);
                        browserFragment.swipeRefresh.setTag(Boolean.valueOf(false));
                    }
                }
            }
        }
        // Recorded last, so getCurrentFragment returns the page just shown.
        moduleActivity.setCurrentFragment(baseFragment);
    }

    /**
     * Returns null when the referent was collected or the application isn't running, so the caller
     * drops its transaction.
     */
    public static ModuleActivity getActivityOrNull(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        if (activity != null && KurogoApplication.isRunning()) {
            return activity;
        }
        Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
        return null;
    }

    public static boolean isImageType(String mediaType) {
        return mediaType != null && mediaType.startsWith("image");
    }

    public static void displayContent(BaseFragment fragment, String[] responseParts) {
        String base = responseParts[0];
        String type;
        String content;
        String charset;
        if (isImageType(responseParts[2])) {
            // For example, a PNG body stored as ISO-8859-1 text is turned back into its bytes,
            // base64-encoded into a data URI inside an img tag, and served as utf-8 HTML.
            String data = responseParts[1];
            String charsetName = responseParts[3];
            Charset dataCharset;
            try {
                dataCharset = Charset.forName(charsetName);
            } catch (Exception e) {
                Log.e(TAG, "Failed to get Charset for " + charsetName);
                dataCharset = null;
            }
            // The bytes are recovered with the slot-3 charset, so it must match the one used when
            // reading.
            content = String.format("<img src=\"data:image/jpeg;base64,%1$s\" />", Base64.encodeToString(data.getBytes(dataCharset), Base64.DEFAULT));
            type = "text/html";
            charset = "utf-8";
        } else {
            type = responseParts[2];
            content = responseParts[1];
            charset = responseParts[3];
        }
        // The response URL serves as both the base URL and the history URL, so relative links
        // resolve against the page's own address.
        fragment.webView.loadDataWithBaseURL(base, content, type, charset, base);
        androidx.fragment.app.FragmentActivity hostActivity = fragment.getActivity();
        // This undoes the loader that loadRoute showed.
        if (hostActivity instanceof ModuleActivity) {
            ((ModuleActivity) hostActivity).hideBottomLoader();
        }
    }
}
