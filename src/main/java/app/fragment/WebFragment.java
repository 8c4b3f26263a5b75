/*
 * Shows a page in a WebView inside a SwipeRefreshLayout. The HTML is not loaded by
 * WebView.loadUrl: the page is fetched through NetworkClient, parsed by
 * ModuleNavigator.parseResponse and shown with ModuleNavigator.displayContent. The URL lives in
 * the fragment arguments, which withUrl sets, and subclasses choose the WebViewClient through
 * createWebViewClient. The inherited webView field is null after onDestroyView, and each
 * asynchronous step checks it before touching the view.
 */
package app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

import app.menu.adapter.ModuleNavigator;
import app.network2.NetworkClient;
import app.page.header.PageHeaders;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.web.FullscreenChromeClient;
import app.web.JsBridge;
import app.web.ModuleChromeClient;
import app.web.ModuleWebViewClient;
import modolabs.kurogo.activity.ModuleActivity;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** A page shown in a WebView that pulls to refresh; its content comes through the app's client. */
public class WebFragment extends BaseFragment {
    private static final String TAG = WebFragment.class.getSimpleName();
    /**
     * The JavaScript name under which JsBridge is exposed to pages, but only when the
     * WebViewClient implements JsBridge.JsListener.
     */
    public static final String BRIDGE_NAME = "KgoBridge";

    public SwipeRefreshLayout swipeRefresh;
    public WebViewClient webViewClient;
    public PageHeaders pageHeaders;

    public static WebFragment create(String url) {
        return withUrl(new WebFragment(), url);
    }

    /**
     * Generic so that subclasses get their own type back; keeping the URL in the arguments lets it
     * survive the fragment being recreated.
     */
    protected static <T extends WebFragment> T withUrl(T fragment, String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    /** The URL the fragment was made for. */
    public String getUrl() {
        // Null when the fragment has no arguments.
        return getArguments() != null ? getArguments().getString("url") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        swipeRefresh = new SwipeRefreshLayout(requireContext());
        webView = new WebView(requireContext());
        swipeRefresh.addView(webView);
        ModuleChromeClient.configureWebView(requireContext(), webView);
        // Created after configureWebView and before it is set, so a subclass's client (LinkOpener
        // returns a LoginWebClient) applies from the first load.
        webViewClient = createWebViewClient();
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new FullscreenChromeClient((ModuleActivity) requireActivity()));
        if (webViewClient instanceof JsBridge.JsListener) {
            webView.addJavascriptInterface(new JsBridge((JsBridge.JsListener) webViewClient), BRIDGE_NAME);
        }
        // Pull to refresh starts disabled. The listener is still installed, so once it is enabled
        // a pull reloads through loadLink(null), which resolves getUrl again.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadLink(null);
            }
        });
        return swipeRefresh;
    }

    protected WebViewClient createWebViewClient() {
        return new ModuleWebViewClient(this, getUrl());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that network callbacks arriving after the view is gone skip displaying
        // content.
        webView = null;
    }

    /** A page finished loading: the page script gets its link interception. */
    public void onPageLoaded() {
        stopRefreshing();
        if (webView != null) {
            // The interception script is injected again after every page load.
            webView.evaluateJavascript(JsBridge.getInterceptHeader(), null);
        }
    }

    @Override
    public boolean isRefreshing() {
        return swipeRefresh != null && swipeRefresh.isRefreshing();
    }

    @Override
    public void stopRefreshing() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void loadLink(ResolvedLink link) {
        // A null link means the fragment's own URL; if that URL does not resolve, nothing is
        // fetched.
        ResolvedLink target = link != null ? link : LinkRouter.resolver.resolve(getUrl());
        if (target != null) {
            fetchInto(target.getUrl());
        }
    }

    /** Fetches url through the app's client and shows it in this fragment's WebView. */
    protected void fetchInto(String url) {
        // OkHttp runs these callbacks on a background thread, so view work is posted to the main
        // thread.
        NetworkClient.fetch(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, "load failed: " + e.getMessage());
                if (getActivity() != null) {
                    getActivity().runOnUiThread(WebFragment.this::stopRefreshing);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Parsing and header reading happen before close, because close releases the
                // response body. content[0] is what is later handed to onContentLoaded as the URL.
                final String[] content = ModuleNavigator.parseResponse(response);
                final PageHeaders headers = PageHeaders.fromHeaders(response.headers().toMultimap());
                response.close();
                if (content != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the main thread, because the view may have been
                            // destroyed between the response and this post.
                            if (webView != null) {
                                ModuleNavigator.displayContent(WebFragment.this, content);
                                onContentLoaded(content[0], headers);
                            }
                        }
                    });
                }
            }
        });
    }

    /** Called on the main thread once fetched content is shown. */
    protected void onContentLoaded(String url, PageHeaders headers) {
        // Hook for subclasses; by default it only stops the refresh spinner.
        stopRefreshing();
    }
}
