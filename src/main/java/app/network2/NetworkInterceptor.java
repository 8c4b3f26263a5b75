/*
 * An OkHttp interceptor that adds a Referer taken from the current screen, retries null responses,
 * recovers from 504s, follows redirects itself (routing login and in-app links to the UI), and
 * turns cache hits into background refreshes. A refresh request carries a tag map with a
 * "backgroundRequest" flag and, after a followed redirect, a "redirectRequest" flag. intercept
 * recognises flagged requests through getBooleanTag and stores their page headers, and
 * backgroundCallback reads the same flags to push fresh content into the visible page through
 * updatePageContent or a local broadcast. Shared state lives in static fields of UrlRouter,
 * PageHeaders and KurogoApplication.
 */
package app.network2;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.CacheControl;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Callback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.R;
import activity.NetworkErrorFragment;
import app.config.AppUrls;
import app.fragment.BaseFragment;
import app.fragment.ContentFragment;
import app.fragment.LinkOpener;
import app.page.header.PageHeaders;
import app.menu.adapter.LoginRunnable;
import app.menu.adapter.ModuleNavigator;
import app.menu.adapter.UrlRouter;
import app.url.KgoUrl;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.util.LoginUrlChecker;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

public class NetworkInterceptor implements Interceptor {
    private static final String TAG = NetworkInterceptor.class.getSimpleName();

    /**
     * Completion handler for the refresh requests enqueued near the end of intercept(). The flags it
     * checks come from the tag map that intercept() attached.
     */
    public final Callback backgroundCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            // A failed refresh is acted on only when the device is offline and the current
            // activity is a NetworkErrorFragment, which then receives a local connectivity-change
            // broadcast. IOExceptions thrown by intercept for a refresh, such as the 304 "Cache is
            // up to date", also arrive here and are otherwise ignored.
            if ((!KurogoApplication.isNetworkConnected(KurogoApplication.instance))
                    && KurogoApplication.instance.getCurrentActivity() instanceof NetworkErrorFragment) {
                LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity())
                        .sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }

        @Override
        public void onResponse(Call call, Response response) {
            // A 504 has been closed by isGatewayTimeout and other failures are closed here, so
            // only successful refreshes reach the update logic.
            if (isGatewayTimeout(response)) return;

            if(!response.isSuccessful()) {
                response.close();
                return;
            }
            // redirectRequest sits in the same map as backgroundRequest. It is present only when
            // intercept() followed a redirect before starting this refresh, so both flags can be true at
            // once.
            boolean isBackGroundRequest = getBooleanTag(response.request(), "backgroundRequest");
            if (isBackGroundRequest) {
                boolean isRedirectBackground = getBooleanTag(response.request(), "redirectRequest");

                // After a redirect, the refreshed content goes to whichever ModuleActivity is
                // current, without checking it against the visible fragment's URL.
                if (isRedirectBackground) {
                    // Content is taken only from the network, not from the cache.
                    if (response.networkResponse() != null && response.cacheResponse() == null) {
                        PageHeaders pageHeaders = PageHeaders
                                .fromHeaders(response.headers().toMultimap());
                        if (pageHeaders != null) {
                            String[] pageContent = ModuleNavigator.parseResponse(response);
                            if (KurogoApplication.isActive()
                                    && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                updatePageContent((ModuleActivity) KurogoApplication.instance.getCurrentActivity(),
                                        pageContent, pageHeaders);
                            }
                        }
                    }
                } else {
                    // Without a redirect, content is applied only when the current fragment's tag
                    // equals the resolved URL of the refreshed request, so a refresh for a page
                    // the user has left is ignored.
                    AppCompatActivity currentActivity = KurogoApplication.instance.getCurrentActivity();
                    if (currentActivity instanceof ModuleActivity) {
                        BaseFragment fragment = ((ModuleActivity) currentActivity).getCurrentFragment();
                        if (fragment != null) {
                            String currentTag = fragment.getTag();
                            KgoUrl kgoUrl = LinkRouter.resolver.resolve(response.request().url().toString());
                            String requestTag = kgoUrl != null ? kgoUrl.getUrl() : null;

                            if (currentTag != null && currentTag.equals(requestTag)) {
                                // get the page headers and content
                                if (response.networkResponse() != null && response.cacheResponse() == null) {
                                    PageHeaders pageHeaders = PageHeaders
                                            .fromHeaders(response.headers().toMultimap());
                                    if (pageHeaders != null) {
                                        // When the page sets refreshOnReturn and this header is
                                        // exactly "0", headers and content are broadcast locally
                                        // for the fragment to handle; in every other case the
                                        // visible page is replaced directly.
                                        final String stale = response.header("X-Kurogo-Page-AutoRefreshStale");
                                        final String[] pageContent = ModuleNavigator.parseResponse(response);

                                        //broadcast the response in case the fragment should simply be refreshed
                                        if (pageHeaders.refreshOnReturn && stale != null && stale.equals("0")) {
                                            Intent i = new Intent("j.a.i0.a");
                                            i.putExtra("PageOptions", pageHeaders);
                                            i.putExtra("PageContent", pageContent);
                                            if (KurogoApplication.isActive() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity()).sendBroadcast(i);
                                            }
                                        } else {
                                            if (KurogoApplication.isActive() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                updatePageContent((ModuleActivity) KurogoApplication.instance.getCurrentActivity(), pageContent, pageHeaders);
                                            } else {
                                                String msg = "cannot update page with new content - is app active? " + KurogoApplication.isActive();
                                                Log.e(TAG, msg);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            // Any successful refresh clears the back-navigation flag, whether or not content was
            // applied.
            if(UrlRouter.isNavigatingBack)
                UrlRouter.isNavigatingBack = false;

            response.close();
        }
    };

    /**
     * A null response counts as a timeout so callers skip it. A 504 is closed here, so a caller
     * that gets true must not read the response. Example: 504 gives true and a closed response,
     * 200 gives false and leaves it open.
     */
    public static boolean isGatewayTimeout(Response response) {
        if (response == null) {
            return true;
        }
        int code = response.code();

        if (code == 504) {
            response.close();
            return true;
        }
        return false;
    }

    /**
     * Interprets the request's untyped tag only when it is a HashMap. The value goes through
     * Boolean.parseBoolean, so "true" in any letter case gives true, while "yes", a missing key or
     * a tag of another type give false.
     */
    public final boolean getBooleanTag(Request request, String key) {
        if (request.tag(Object.class) instanceof HashMap) {
            HashMap<String, String> backgroundRequestInfo = (HashMap<String, String>) request.tag(Object.class);
            if (backgroundRequestInfo != null) {
                Object object = backgroundRequestInfo.get(key);
                if (object != null) {
                    return Boolean.parseBoolean(object.toString());
                }
            }
        }
        return false;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        // Holds the flags for the refresh request that may be started at the end; it is attached
        // to a request only when a cached response triggers that refresh.
        Map<String, String> attachedInfo = new HashMap<>();

        Request request = chain.request();
        String referer = null;
        Request.Builder builder = request.newBuilder();
        AppCompatActivity currentActivity = KurogoApplication.instance.getCurrentActivity();
        // The Referer is set only for a ContentFragment in a ModuleActivity. If the original URL
        // was changed, the fragment's own url is used; otherwise the previousUrl of the fragment
        // that UrlRouter.getFragmentAtDepth returns for depth 1.
        if (currentActivity instanceof ModuleActivity) {
            boolean originalUrlUnchanged = false;
            ModuleActivity moduleActivity = (ModuleActivity) currentActivity;
            BaseFragment fragment = moduleActivity.getCurrentFragment();
            if (fragment instanceof ContentFragment) {
                KgoUrl refererUrl = null;

                originalUrlUnchanged = UrlRouter.isOriginalUrlUnchanged(fragment);
                if (!originalUrlUnchanged) {
                    refererUrl = LinkRouter.resolver.resolve(((ContentFragment) fragment).url);
                } else {
                    BaseFragment previousFragment = UrlRouter.getFragmentAtDepth(moduleActivity, 1);
                    if (previousFragment instanceof ContentFragment) {
                        refererUrl = LinkRouter.resolver.resolve(((ContentFragment) previousFragment).previousUrl);
                    }
                }

                if(refererUrl != null) {
                    referer = refererUrl.getUrl();
                    if(referer != null) {
                        builder.header("Referer", referer);
                    }
                }
            }
        }

        // url comes from the first request and stays the key for storing page headers and
        // resolving links below, even after a redirect changes the response's request.
        Request refererRequest = builder.build();
        String url = refererRequest.url().toString();
        Response response = chain.proceed(refererRequest);

        // A null result is retried with a copy of the original request, which lacks the Referer
        // header but keeps its untyped tag. retry runs from 0 to 3, so at most four more attempts
        // are made before the call fails with "Hit max retries".
        if (response == null) {
            int retry;
            for (retry = 0; retry <= 3 && response == null; retry++) {
                Map<Class<?>, Object> tags;
                if (request.tag(Object.class) == null) {
                    tags = new LinkedHashMap<>();
                } else {
                    tags = new LinkedHashMap<Class<?>, Object>(java.util.Collections.singletonMap(Object.class, request.tag(Object.class)));
                }

                HttpUrl retryUrl = request.url();
                String method = request.method();
                RequestBody body = request.body();

                Headers.Builder headerBuilder = request.headers().newBuilder();
                if (retryUrl == null)
                    throw new IllegalStateException("url == null".toString());
                Headers headers = headerBuilder.build();

                response = chain.proceed(new Request.Builder().url(retryUrl).method(method, body).headers(headers).tag(Object.class, tags.get(Object.class)).build());
            }

            if (response == null) {
                String msg = "Hit max retries";
                Log.e(TAG, msg);
                throw new IOException(msg);
            }
        }

        int code = response.code();
        // A 504 is handled only while the app is active or has at least one activity; otherwise
        // the call fails with "App is not active".
        if (code == 504) {
            boolean isActive = KurogoApplication.isActive();
            if (isActive || KurogoApplication.activityCount > 0) {
                boolean isNetworkConnected = KurogoApplication.isNetworkConnected(KurogoApplication.instance);
                // When offline, a current NetworkErrorFragment is sent a broadcast and the call
                // fails, so the error page can be shown.
                if (!isNetworkConnected) {
                    String msg = "network problem, show error loading page";
                    Log.e(TAG, msg);
                    if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkErrorFragment) { // need to send an intent to update the networkFragment
                        LocalBroadcastManager.getInstance(KurogoApplication.instance.getCurrentActivity())
                                .sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
                    }
                    response.close();
                    throw new IOException("Network problem, show error loading page");
                }

                // When online the original request is re-sent with FORCE_NETWORK applied. A null result
                // becomes an IOException.
                response.close();
                Request.Builder forceNetworkBuilder = request.newBuilder();
                forceNetworkBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                response = chain.proceed(forceNetworkBuilder.build());
                if (response == null) {
                    String log = "no cache response, no response force network " + request.url().toString();
                    Log.e(TAG, log);
                    throw new IOException("no cache response, no response on force network");
                }
            } else {
                response.close();
                throw new IOException("App is not active");
            }
        }

        if (isRedirect(response)) {
            int retry;
            for (retry = 0; isRedirect(response); retry++) {
                String location = response.header("Location");
                if (location != null && !location.isEmpty()) {
                    HttpUrl resolvedUrl = response.request().url().resolve(location);
                    if (resolvedUrl != null) {
                        location = resolvedUrl.toString();
                    }
                }

                if (location != null && !location.isEmpty()) {
                    // check if we need to start a login alert
                    ResolvedLink resolvedLink = LinkRouter.resolver.resolve(location);
                    if (resolvedLink != null) {
                        AppCompatActivity redirectActivity = KurogoApplication.instance.getCurrentActivity();
                        // isLoginPending allows one login redirect at a time. An internal link,
                        // one starting with AppUrls.appUrl, opens directly and clears the flag at
                        // once, while any other link goes to LoginRunnable on the UI thread and
                        // leaves the flag set. If the app is not in focus nothing opens, but the
                        // redirect response is still returned.
                        if (resolvedLink.isLogin() && LoginUrlChecker.isLoginUrl(location) && !UrlRouter.isLoginPending) {
                            boolean isAppActive = KurogoApplication.isActive();

                            if (!isAppActive) {
                                String msg = "cannot process redirect to login, app is not in focus";
                                Log.w(TAG, msg);
                            } else {
                                UrlRouter.isLoginPending = true;
                                AppCompatActivity activity = KurogoApplication.instance.getCurrentActivity();
                                boolean isInternal = resolvedLink.getLink().startsWith(AppUrls.appUrl);
                                if (isInternal && activity instanceof ModuleActivity) {
                                    LinkOpener.open((ModuleActivity) activity, resolvedLink.getParams());
                                    UrlRouter.isLoginPending = false;
                                } else {
                                    activity.runOnUiThread(new LoginRunnable(activity, resolvedLink));
                                }
                            }

                            return response;
                        } else {
                            if ((redirectActivity instanceof ModuleActivity)) {
                                boolean handled = UrlRouter.handleUrl((ModuleActivity) redirectActivity, resolvedLink);
                                if (handled) {
                                    return response;
                                }
                            }
                        }
                    }

                    try {
                        // Marks any refresh started later in this call as following a redirect.
                        // Any failure while building or executing the redirect request, such as an
                        // unparseable location, becomes an IOException naming the location.
                        attachedInfo.put("redirectRequest", "true");
                        try {
                            response.close();
                        } catch (IllegalStateException e) {
                            // ignored
                        }

                        Request.Builder redirectBuilder = request.newBuilder();
                        redirectBuilder.url(location);
                        redirectBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                        response = chain.proceed(redirectBuilder.build());
                    } catch (Exception e) {
                        String log = "Unable to follow HTTP Location redirect: " + location + " | Error: " + e;
                        throw new IOException(log, e);
                    }

                    // The check runs after the fetch and retry counts from 0, so the twelfth
                    // redirect (retry 11) is fetched, closed and reported as "Hit max redirects";
                    // at most eleven are followed.
                    if (retry > 10) {
                        response.close();
                        throw new IOException("Hit max redirects");
                    }
                } else {
                    break;
                }
            }
        }


        // A flagged request counts as a refresh only when it came from the network. Otherwise it goes through the
        // normal path.
        boolean isBackgroundRequest = (response.networkResponse() != null) && getBooleanTag(request, "backgroundRequest");
        // A refresh stores its headers under the request URL string, while the normal path below
        // uses the resolved URL. A 304, made possible by the If-None-Match header added below,
        // means the cached copy is current and surfaces as an IOException. A 401 becomes
        // UnauthorizedException, and other failures are returned as they are.
        if (isBackgroundRequest) {
            if (response.isSuccessful()) {
                PageHeaders.storeForUrl(response, url);
                PageHeaders.applyHeaders(response.headers().toMultimap());
                return response;
            } else {
                if (response.code() == 304) {
                    response.close();
                    throw new IOException("Cache is up to date");
                }

                String log = "Force network call is not successful for URL: " + response.request().url()
                        + " | Code: " + response.code() + ": " + response.message();
                Log.w(TAG, log);

                if (response.code() == 401) {
                    response.close();
                    throw new UnauthorizedException(url + " responded with a 401 status code");
                } else {
                    return response;
                }
            }
        } else {
            if (response.isSuccessful()) {
                // A cache response without a network response came from the cache. While a login is
                // pending no refresh is started.
                if (response.cacheResponse() != null && response.networkResponse() == null) {
                    if (UrlRouter.isLoginPending) {
                        return response;
                    }
                    OkHttpClient client = NetworkClient.client;
                    String etag = response.header("ETag");

                    // the response came from the cache, refresh it with a background request
                    attachedInfo.put("backgroundRequest", "true");
                    Request.Builder refreshBuilder = request.newBuilder();
                    refreshBuilder.cacheControl(CacheControl.FORCE_NETWORK);
                    refreshBuilder.tag(Object.class, attachedInfo);

                    // The refresh repeats the Referer and, when the cached response has an ETag,
                    // sends it as If-None-Match so the server can answer 304.
                    if (referer != null) {
                        refreshBuilder.header("Referer", referer);
                    }

                    if (!TextUtils.isEmpty(etag)) {
                        String eTag = response.header("ETag");
                        if (eTag != null) {
                            refreshBuilder.header("If-None-Match", eTag);
                        }
                    }

                    // kgoUrl decides whether a refresh is enqueued. Either way the cached response
                    // is returned to the caller at once, and an enqueued refresh reports later
                    // through backgroundCallback.
                    KgoUrl kgoUrl = LinkRouter.resolver.resolve(url);

                    // api requests, and external requests without an etag, only get a call created;
                    // all other requests are enqueued with the background callback
                    Call call = null;
                    if (kgoUrl == null || kgoUrl.isType("api") || (TextUtils.isEmpty(etag) && kgoUrl.isType("external"))) {
                        client.newCall(refreshBuilder.build());
                    } else {
                        call = client.newCall(refreshBuilder.build());
                        call.enqueue(backgroundCallback);
                    }

                } else {
                    // A network response on the normal path stores its headers under the resolved
                    // URL; nothing is stored when the URL does not resolve.
                    KgoUrl kgoUrl = LinkRouter.resolver.resolve(url);
                    if (kgoUrl != null) {
                        PageHeaders.storeForUrl(response, kgoUrl.getUrl());
                        PageHeaders.applyHeaders(response.headers().toMultimap());
                    }
                }
            } else {
                // Failed responses here are only logged and are still returned to the caller.
                String log = "Unsuccessful response from URL: " + response.request().url()
                        + " | Code: " + response.code() + ": " + response.message();

                Log.w(TAG, log);
            }
        }

        return response;
    }

    /**
     * && binds tighter than ||, so 201 counts regardless of Location, while a 3xx needs a
     * non-empty Location: 302 with Location gives true, 304 without one gives false.
     */
    public final boolean isRedirect(Response resp) {
        String location = resp.header("Location");
        int code = resp.code();
        return code == 201 || code >= 300 && code < 400 && location != null && !location.isEmpty();
    }

    /**
     * The fragment is read on the calling thread before the UI task runs, so content goes to the
     * fragment that was current at call time. A null fragment produces a toast instead, and
     * headers are applied only to a ContentFragment.
     */
    public static void updatePageContent(final ModuleActivity activity, final String[] content, final PageHeaders headers) {
        final BaseFragment fragment = activity.getCurrentFragment();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fragment != null) {
                    ModuleNavigator.displayContent(fragment, content);

                    if (fragment instanceof ContentFragment) {
                        if (headers != null) {
                            ((ContentFragment) fragment).setPageHeaders(headers);
                        }
                    }
                } else {
                    Log.w(TAG, "no fragment for network response");
                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Extends IOException so it can leave intercept, whose signature allows only IOException, and
     * reach the synchronous caller or onFailure.
     */
    public static class UnauthorizedException extends IOException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
