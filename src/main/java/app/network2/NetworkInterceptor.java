package app.network2;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import k.a0;
import k.c0;
import k.d0;
import k.e;
import k.e0;
import k.f0;
import k.w;
import k.x;
import k.y;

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

/**
 * Adds a Referer taken from the current page and retries a null proceed. It also handles 504s,
 * follows redirects itself and, for pages answered from cache, starts a tagged refresh request
 * that backgroundCallback handles.
 */
public class NetworkInterceptor implements y {
    private static final String TAG = "j.a.n.g";

    /**
     * Completion handler for the refresh requests enqueued near the end of a(). The flags it
     * checks come from the tag map that a() attached.
     */
    public final k.g_2 backgroundCallback = new k.g_2() {
        @Override
        public void a(k.f_2 call, IOException e) {
            // Broadcasts only when offline and the error screen is showing, so that screen can
            // react to the connectivity change.
            if ((!KurogoApplication.isNetworkConnected(KurogoApplication.instance))
                    && KurogoApplication.instance.getCurrentActivity() instanceof NetworkErrorFragment) {
                g.t.a.a.a(KurogoApplication.instance.getCurrentActivity())
                        .a(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        }

        @Override
        public void a(k.f_2 call, f0 response) {
            // isGatewayTimeout has already closed a 504, so this response must not be touched
            // again.
            if (isGatewayTimeout(response)) return;

            if(!response.c()) {
                String msg =
                        "Force network response: " + response.f.b_4 + " | " + response.h_3 + " code: " + response.i_3;
                response.close();
                return;
            }
            // redirectRequest sits in the same map as backgroundRequest. It is present only when
            // a() followed a redirect before starting this refresh, so both flags can be true at
            // once.
            boolean isBackGroundRequest = getBooleanTag(response.f, "backgroundRequest");
            if (isBackGroundRequest) {
                boolean isRedirectBackground = getBooleanTag(response.f, "redirectRequest");

                if (isRedirectBackground) {
                    // Content is taken only when m is set and n is null.
                    if (response.m != null && response.n == null) {
                        PageHeaders pageHeaders = PageHeaders
                                .fromHeaders(response.k_3.c());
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
                    g.b.k.m currentActivity = KurogoApplication.instance.getCurrentActivity();
                    if (currentActivity instanceof ModuleActivity) {
                        BaseFragment fragment = ((ModuleActivity) currentActivity).getCurrentFragment();
                        if (fragment != null) {
                            String currentTag = fragment.B;
                            KgoUrl kgoUrl = LinkRouter.instance.resolve(response.f.b_4.j);
                            String requestTag = kgoUrl != null ? kgoUrl.getUrl() : null;

                            // The page is updated only if the visible fragment's tag still equals
                            // the refreshed URL. On a mismatch the result is dropped, so content
                            // never lands on a different page.
                            if (currentTag != null && currentTag.equals(requestTag)) {
                                String log = "Fragment tag match, performing background request | Request URL: " + requestTag + " | Current Fragment Tag: " + currentTag;
                                // get the page headers and content
                                if (response.m != null && response.n == null) {
                                    PageHeaders pageHeaders = PageHeaders
                                            .fromHeaders(response.k_3.c());
                                    if (pageHeaders != null) {
                                        // Only the exact value "0" with refreshOnReturn selects
                                        // the broadcast below. A missing or other value updates
                                        // the page directly.
                                        final String stale = response.b("X-Kurogo-Page-AutoRefreshStale");
                                        final String[] pageContent = ModuleNavigator.parseResponse(response);

                                        //broadcast the response in case the fragment should simply be refreshed
                                        if (pageHeaders.refreshOnReturn && stale != null && stale.equals("0")) {
                                            Intent i = new Intent("j.a.i0.a");
                                            i.putExtra("PageOptions", pageHeaders);
                                            i.putExtra("PageContent", pageContent);
                                            if (KurogoApplication.isActive() && KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                                                g.t.a.a.a(KurogoApplication.instance.getCurrentActivity()).a(i);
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
                            } else {
                                String log = "Fragment tag mismatch | Request URL: " + requestTag + " | Current Fragment Tag: " + currentTag;
                            }
                        }
                    }
                }

            } else {
                String msg = "Not a background request: " + response.f.b_4;
            }
            // Reset after every refresh that gets this far. Unsuccessful and 504 responses return
            // earlier and leave it as it is.
            if(UrlRouter.isNavigatingBack)
                UrlRouter.isNavigatingBack = false;

            response.close();
        }
    };

    /**
     * A null response counts as a timeout so callers bail out. A 504 is closed here, so after true
     * the caller must neither read nor close it. Any other code is left open.
     */
    public static boolean isGatewayTimeout(f0 response) {
        if (response == null) {
            return true;
        }
        int code = response.i_3;

        if (code == 504) {
            response.close();
            return true;
        }
        return false;
    }

    /**
     * Reads the tag stored under Object.class and accepts only a HashMap. A missing map or key, or
     * any value other than "true" in any case, gives false.
     */
    public final boolean getBooleanTag(d0 request, String key) {
        if (Object.class.cast(request.f.get(Object.class)) instanceof HashMap) {
            HashMap<String, String> backgroundRequestInfo = (HashMap<String, String>) Object.class.cast(request.f.get(Object.class));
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
    public f0 a(y.a chain) throws IOException {
        Map<String, String> attachedInfo = new HashMap<>();

        k.l0.e.g_2 requestChain = ((k.l0.e.g_2) chain);
        d0 request = requestChain.f;
        String referer = null;
        d0.a builder = request.d();
        g.b.k.m currentActivity = KurogoApplication.instance.getCurrentActivity();
        if (currentActivity instanceof ModuleActivity) {
            boolean originalUrlChanged = false;
            ModuleActivity moduleActivity = (ModuleActivity) currentActivity;
            BaseFragment fragment = moduleActivity.getCurrentFragment();
            if (fragment instanceof ContentFragment) {
                KgoUrl refererUrl = null;

                // If isOriginalUrlUnchanged returns false, the Referer is the current fragment's
                // url. Otherwise it is the previousUrl of the fragment one level down.
                originalUrlChanged = UrlRouter.isOriginalUrlUnchanged(fragment);
                if (!originalUrlChanged) {
                    refererUrl = LinkRouter.instance.resolve(((ContentFragment) fragment).url);
                } else {
                    BaseFragment previousFragment = UrlRouter.getFragmentAtDepth(moduleActivity, 1);
                    if (previousFragment instanceof ContentFragment) {
                        refererUrl = LinkRouter.instance.resolve(((ContentFragment) previousFragment).previousUrl);
                    }
                }

                if(refererUrl != null) {
                    referer = refererUrl.getUrl();
                    if(referer != null) {
                        builder.a("Referer", referer);
                    }
                }
            }
        }

        d0 refererRequest = builder.a();
        // Captured before any redirect, so headers below are stored under the originally requested
        // URL.
        String url = refererRequest.b_4.j;
        f0 response = requestChain.a(refererRequest);

        if (response == null) {
            int retry;
            // Up to four more attempts, retry 0 through 3, stopping at the first non-null
            // response. Each is rebuilt from the original request, so the Referer added above is
            // not included.
            for (retry = 0; retry <= 3 && response == null; retry++) {
                Map<Class<?>, Object> tags;
                // Each attempt gets its own tag map copied from the original, so rebuilt requests
                // never share one map.
                if (request.f.isEmpty()) {
                    tags = new LinkedHashMap<>();
                } else {
                    tags = new LinkedHashMap<>(request.f);
                }

                x retryUrl = request.b_4;
                String method = request.c;
                e0 body = request.e_3;

                w.a headerBuilder = request.d.b();
                if (retryUrl == null)
                    throw new IllegalStateException("url == null".toString());
                w headers = headerBuilder.a();

                response = requestChain.a(new d0(retryUrl, method, headers, body, k.l0.b.a(tags)));
            }

            if (response == null) {
                String msg = "Hit max retries";
                Log.e(TAG, msg);
                throw new IOException(msg);
            }
        }

        int code = response.i_3;
        // A 504 is retried only while the app is active or an activity exists. Otherwise it fails
        // with an IOException.
        if (code == 504) {
            boolean isActive = KurogoApplication.isActive();
            if (isActive || KurogoApplication.activityCount > 0) {
                boolean isNetworkConnected = KurogoApplication.isNetworkConnected(KurogoApplication.instance);
                // When offline the response is closed before throwing, so nothing is left open and
                // the caller sees an error.
                if (!isNetworkConnected) {
                    String msg = "network problem, show error loading page";
                    Log.e(TAG, msg);
                    if (KurogoApplication.instance.getCurrentActivity() instanceof NetworkErrorFragment) { // need to send an intent to update the networkFragment
                        g.t.a.a.a(KurogoApplication.instance.getCurrentActivity())
                                .a(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
                    }
                    response.close();
                    throw new IOException("Network problem, show error loading page");
                }

                // When online the original request is re-sent with e.n applied. A null result
                // becomes an IOException.
                d0.a b = new d0.a(request);
                b.a(e.n);
                response = requestChain.a(b.a());
                if (response == null) {
                    String log = "no cache response, no response force network " + request.b_4.j;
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
            // Each hop resolves Location, offers it to login or in-app routing, and otherwise
            // fetches it. The counter is checked after the fetch: hops with retry 0 to 10 pass,
            // and the twelfth fetch, at retry 11, is closed and throws.
            for (retry = 0; isRedirect(response); retry++) {
                String location = response.b("Location");
                if (location != null && !location.isEmpty()) {
                    // A relative Location is resolved against the URL of the response being
                    // followed.
                    x resolvedUrl = response.f.b_4.a(location);
                    if (resolvedUrl != null) {
                        location = resolvedUrl.j;
                    }

                    String log = "Location: " + location;
                }

                if (location != null && !location.isEmpty()) {
                    // check if we need to start a login alert
                    ResolvedLink resolvedLink = LinkRouter.instance.resolve(location);
                    if (resolvedLink != null) {
                        g.b.k.m currentActivity2 = KurogoApplication.instance.getCurrentActivity();
                        // isLoginPending stops later redirects from opening login again until it
                        // is cleared. The redirect response is returned unfollowed, even when the
                        // app is in the background and no login is shown.
                        if (resolvedLink.isLogin() && LoginUrlChecker.isLoginUrl(location) && !UrlRouter.isLoginPending) {
                            boolean isAppActive = KurogoApplication.isActive();

                            if (!isAppActive) {
                                String msg = "cannot process redirect to login, app is not in focus";
                                Log.w("j.a.b0.b.i", msg);
                            } else {
                                UrlRouter.isLoginPending = true;
                                g.b.k.m activity = KurogoApplication.instance.getCurrentActivity();
                                boolean isInternal = resolvedLink.getLink().startsWith(AppUrls.appUrl);
                                // Internal links open at once and clear the flag right away.
                                // Others run LoginRunnable on the UI thread with the flag still
                                // set.
                                if (isInternal && activity instanceof ModuleActivity) {
                                    LinkOpener.open((ModuleActivity) activity, resolvedLink.getParams());
                                    UrlRouter.isLoginPending = false;
                                } else {
                                    activity.runOnUiThread(new LoginRunnable(activity, resolvedLink));
                                }
                            }

                            String log = "Login api, interceptor redirect to login " + location;

                            return response;
                        } else {
                            if ((currentActivity2 instanceof ModuleActivity)) {
                                // When the router takes the link, the redirect response is
                                // returned without being followed.
                                boolean handled = UrlRouter.handleUrl((ModuleActivity) currentActivity2, resolvedLink);
                                if (handled) {
                                    return response;
                                }
                            }
                        }
                    }

                    try {
                        // Marks the refresh that may be started later in this same call as having
                        // followed a redirect.
                        attachedInfo.put("redirectRequest", "true");
                        // Closed before the next hop. A response that is already closed throws
                        // IllegalStateException, which is ignored.
                        try {
                            response.close();
                        } catch (IllegalStateException e) {
                            // ignored
                        }

                        // Built from the original request, so method, headers and tags carry over
                        // to the new location.
                        d0.a builder4 = new d0.a(request);
                        builder4.b(location);
                        builder4.a(e.n);
                        response = requestChain.a(builder4.a());
                    } catch (Exception e) {
                        String log = "Unable to follow HTTP Location redirect: " + location + " | Error: " + e;
                        break;
                    }

                    String log = retry + " response code after redirect " + response.i_3 + " | URL: " + response.f.b_4;

                    if (retry > 10) {
                        response.close();
                        throw new IOException("Hit max redirects");
                    }
                } else {
                    break;
                }
            }
        }


        // A flagged request counts as a refresh only when m is set. Otherwise it goes through the
        // normal path.
        boolean isBackgroundRequest = (response.m != null) && getBooleanTag(request, "backgroundRequest");
        if (isBackgroundRequest) {
            if (response.c()) {
                String log = "Performing background request: " + url;

                PageHeaders.storeForUrl(response, url);
                PageHeaders.applyHeaders(response.k_3.c());
                return response;
            } else {
                // 304 ends in an IOException instead of a response, so nothing is rendered for an
                // unchanged page.
                if (response.i_3 == 304) {
                    response.close();
                    throw new IOException("Cache is up to date");
                }

                String log = "Force network call is not successful for URL: " + response.f.b_4
                        + " | Code: " + response.i_3 + ": " + response.h_3;
                Log.w(TAG, log);

                // 401 becomes UnauthorizedException so callers can tell it apart. Other failures
                // are returned as they are.
                if (response.i_3 == 401) {
                    response.close();
                    throw new UnauthorizedException(url + " responded with a 401 status code");
                } else {
                    return response;
                }
            }
        } else {
            if (response.c()) {
                // Per the comment below, n set and m null is the cache case. While a login is
                // pending no refresh is started.
                if (response.n != null && response.m == null) {
                    if (UrlRouter.isLoginPending) {
                        return response;
                    }
                    a0 client = NetworkClient.client;
                    String etag = response.b("ETag");

                    // the response came from the cache, refresh it with a background request
                    attachedInfo.put("backgroundRequest", "true");
                    // The builder starts from the original request, so the Referer must be added
                    // again. The tag map goes under Object.class so getBooleanTag can find
                    // backgroundRequest.
                    d0.a b = new d0.a(request);
                    b.a(e.n);
                    if (b.e.isEmpty()) {
                        b.e = new LinkedHashMap<>();
                    }
                    b.e.put(Object.class, Object.class.cast(attachedInfo));

                    if (referer != null) {
                        b.a("Referer", referer);
                    }

                    // If-None-Match lets the server answer 304, which the refresh path turns into
                    // "Cache is up to date".
                    if (!TextUtils.isEmpty(etag)) {
                        String eTag = response.b("ETag");
                        if (eTag != null) {
                            b.a("If-None-Match", eTag);
                        }
                    }

                    KgoUrl kgoUrl = LinkRouter.instance.resolve(url);

                    // api requests, and external requests without an etag, only get a call created;
                    // all other requests are enqueued with the background callback
                    k.f_2 call = null;
                    if (kgoUrl == null || kgoUrl.isType("api") || (TextUtils.isEmpty(etag) && kgoUrl.isType("external"))) {
                        client.a(b.a());
                    } else {
                        call = client.a(b.a());
                        ((c0) call).a(backgroundCallback);
                    }

                } else {
                    String log = "Successful network response from URL: " + response.f.b_4;

                    // Stored under the resolved URL. An unresolvable URL stores and applies
                    // nothing.
                    KgoUrl kgoUrl = LinkRouter.instance.resolve(url);
                    if (kgoUrl != null) {
                        PageHeaders.storeForUrl(response, kgoUrl.getUrl());
                        PageHeaders.applyHeaders(response.k_3.c());
                    }
                }
            } else {
                String log = "Unsuccessful response from URL: " + response.f.b_4
                        + " | Code: " + response.i_3 + ": " + response.h_3;

                Log.w(TAG, log);
            }
        }

        return response;
    }

    /**
     * By operator precedence, 201 counts regardless of Location, while 3xx counts only with a
     * non-empty Location. Example: 201 without Location is true, 302 without it is false.
     */
    public final boolean isRedirect(f0 resp) {
        String location = resp.b("Location");
        int code = resp.i_3;
        return code == 201 || code >= 300 && code < 400 && location != null && !location.isEmpty();
    }

    /**
     * The fragment is read on the calling thread, so the content goes to the fragment current at
     * call time even if another replaces it before the runnable runs.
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
                    Log.w("g", "no fragment for network response");
                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Subclasses IOException so it can leave the interceptor, whose method only declares
     * IOException.
     */
    public static class UnauthorizedException extends IOException {
        public UnauthorizedException(String message) {
            super(message);
        }
    }
}
