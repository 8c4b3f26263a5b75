/*
 * OkHttp callback that turns the result of a page request into navigation in a ModuleActivity. The
 * activity is held weakly and checked again before use, so a finished or destroyed activity just
 * drops the result. When the request's final URL differs from the page's, onResponse resolves the
 * new page and merges the original headers into it. handleResponse then sorts the response: stop
 * the loader, authenticate in a web view, download, commit a new fragment, go back, or show an
 * error toast.
 */
package app.menu.adapter;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.R;
import app.auth.CredentialsKt;
import app.parser.ParseError;
import app.network2.NetworkInterceptor;
import app.page.header.PageHeaders;
import app.fragment.BaseFragment;
import app.url.LinkRouter;
import app.url.MutableUrl;
import app.url.ResolvedLink;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

public class PageCallback implements Callback {
    private static final String TAG = PageCallback.class.getSimpleName();

    public final WeakReference<ModuleActivity> activityRef;
    /**
     * Replaced in onResponse when the response came from a URL different from the requested one.
     */
    public ResolvedLink page;

    public PageCallback(ModuleActivity mActivity, ResolvedLink mDestination) {
        this.activityRef = new WeakReference<ModuleActivity>(mActivity);
        this.page = mDestination;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.w(TAG, "onFailure in Fragment Manager");
        // Failures are reported only while the app is in the foreground; in the background they
        // are only logged.
        if (KurogoApplication.isInForeground()) {
            reportFailure(e, getActivity(activityRef));
        }
    }

    /**
     * A missing or finishing activity only logs. Unauthorized errors are logged without calling
     * ParseError.show, and every other failure calls it.
     */
    public static void reportFailure(IOException e, ModuleActivity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "Fragment Manager activity is null");
        } else {
            // A null exception, or one with an empty message, logs a fixed fallback text instead
            // of the message.
            Log.e(TAG, "callback failure " + ((e == null || TextUtils.isEmpty(e.getMessage())) ? "Callback Error, fragment manager" : e.getMessage()));
            if (e instanceof NetworkInterceptor.UnauthorizedException) {
                Log.w(TAG, "auth exception error message: " + e.getMessage());
                return;
            }
            ParseError.show(activity);
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // Read before the URL check. It may be null, which handleResponse treats as a result to
        // discard.
        ModuleActivity activity = getActivity(activityRef);
        if (response != null && response.request() != null
            && response.request().url() != null) {
            // the response may come from another URL than the requested one;
            // switch the page to it and carry the page headers over
            String responseUrl = response.request().url().toString();
            if (!responseUrl.equals(page.getUrl())) {
                Map<String, List<String>> pageParams = page.getHeaders();
                // A response URL that can't be resolved keeps the requested page.
                ResolvedLink responsePage = LinkRouter.resolver.resolve(response.request().url().toString());
                if (responsePage != null) {
                    page = responsePage;
                    Map<String, List<String>> responseParams = page.getParams();
                    // The original page's headers are written over the new page's params, so a
                    // header value wins on a shared key. The merged map is then added back to the
                    // page as params.
                    responseParams.putAll(pageParams);
                    ((MutableUrl)page).addParams(responseParams);
                }
            }
        }

        handleResponse(activity, response, page);
    }

    public static void handleResponse(ModuleActivity activity, Response response, ResolvedLink page) {
        // A gone activity means the result is discarded. The body is closed so the connection is
        // released.
        if (activity == null || activity.isFinishing()) {
            if (response != null) {
                response.close();
            }
        } else if (NetworkInterceptor.isGatewayTimeout(response)) {
            if (response == null) {
                // An empty message makes showError show only the generic description.
                showError(activity, "");
            }
        } else {
            String location = response.header("Location");
            // Parts as used below: index 0 is the page URL, index 1 must be non-empty for web-view
            // types, and index 2 is the content type. Without parts, the content type is empty and
            // no fragment is committed.
            String[] responseParts = ModuleNavigator.parseResponse(response);
            String contentType = responseParts != null ? responseParts[2] : "";
            // A 201, or a 3xx with a non-empty Location, only stops the loader. For example, a 302
            // with Location set ends here, while a 302 without one falls through to the later
            // checks.
            if (response.code() == 201 || ((response.code() >= 300 && response.code() < 400 && location != null && !location.isEmpty()))) {
                activity.setLoading(false);
            } else if (response.code() == 401 && responseParts != null && !response.challenges().isEmpty()
                    && CredentialsKt.getCredentials(response.request().url().host(),
                            response.challenges().get(0).realm()) != null) {
                // The page opens in a WebView that answers the challenge with the app's credentials.
                activity.runOnUiThread(new HttpAuthRunnable(responseParts, activity,
                        response.request().url().host(), response.challenges().get(0).realm()));
            } else if (UrlRouter.isCalendarOrDocument(contentType)) {
                // Calendar and document content types are handed to UrlRouter.downloadFile instead
                // of being shown as a page.
                UrlRouter.downloadFile(activity, page, contentType);
            } else {
                boolean parsed = false;
                if (responseParts != null) {
                    boolean webDisplay = ModuleNavigator.isWebViewType(responseParts[2]);
                    boolean hasId = responseParts[1] != null && !responseParts[1].isEmpty();
                    // A response counts as a page when it has parts and either is not a web-view
                    // type or has a non-empty second part. For example, a web-view type with an
                    // empty second part falls through to the back or error branch.
                    if (!webDisplay || hasId) {
                        parsed = true;
                    }
                }
                if (parsed) {
                    // Cleared on success, so a later unparsable response shows an error instead of
                    // navigating back.
                    UrlRouter.isSwitchingApp = false;
                    Headers headers = response.headers();
                    if (responseParts != null) {
                        // Headers are parsed here, before posting; the posted work also passes the
                        // Referer header to createFragment.
                        final PageHeaders pageHeaders = PageHeaders.fromHeaders(headers.toMultimap());
                        // Fragment creation and commit run on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                ModuleNavigator.commitFragment(activity, page,
                                        ModuleNavigator.createFragment(activity, pageHeaders, headers.get("Referer"), page),
                                        responseParts);
                            }
                        });
                    }
                } else if (UrlRouter.isSwitchingApp) {
                    // go back instead of showing an error
                    UrlRouter.isSwitchingApp = false;
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            UrlRouter.navigateBack(activity);
                        }
                    });
                } else {
                    // Generic error, followed by the response message when that is non-empty.
                    showError(activity, response.message());
                }
            }
            // Closed after every branch above. The posted runnables use only the parts array and
            // header values already read from the response.
            response.close();
        }
    }

    /**
     * Called from the network callback thread. Only the text is built here; stopping the loader,
     * ending an active refresh on the current fragment and the toast are all posted to the UI
     * thread.
     */
    public static void showError(final ModuleActivity activity, String err) {
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.generic_error_description));
        sb.append(TextUtils.isEmpty(err) ? "" : "\n" + err);
        final String errDescription = sb.toString();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setLoading(false);
                BaseFragment fragment = activity.getCurrentFragment();
                if (fragment != null && fragment.isRefreshing()) {
                    fragment.stopRefreshing();
                }
                Toast.makeText(activity, errDescription, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns null for a cleared, finishing or destroyed activity, so callers need only a null
     * check. Each such case is logged.
     */
    public static ModuleActivity getActivity(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        } else {
            return activity;
        }
    }
}
