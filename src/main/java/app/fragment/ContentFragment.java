package app.fragment;

import android.os.Bundle;
import android.view.View;

import app.page.header.PageHeaders;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.web.WebViewClientBase;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * A page of the site. It remembers the URL it was opened for and the one it shows now, so back
 * navigation can first return it to its original page.
 */
public class ContentFragment extends WebFragment {
    /** The URL the fragment was first opened for; kept when the page is replaced in place. */
    public String originalUrl;
    /** The URL shown last; null while back navigation returns the fragment to a page. */
    public String lastUrl;
    /** The URL on screen now. */
    public String url;
    /** The URL shown before the current one. */
    public String previousUrl;
    public String navigationParent;
    /** Identifies the page on screen; bridge commands from a page that is gone are dropped. */
    public String currentTag;
    public boolean alreadyNavigatedBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getUrl();
        if (originalUrl == null) {
            originalUrl = url;
        }
        if (lastUrl == null) {
            lastUrl = url;
        }
        currentTag = url;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pageHeaders != null) {
            setPageHeaders(pageHeaders);
        }
    }

    @Override
    public void onDestroyView() {
        if (webViewClient instanceof WebViewClientBase) {
            ((WebViewClientBase) webViewClient).setHandled(currentTag);
        }
        super.onDestroyView();
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public void setLastUrl(String lastUrl) {
        this.lastUrl = lastUrl;
    }

    /** Applies the page options: title, pull to refresh and navigation group. */
    public void setPageHeaders(PageHeaders headers) {
        pageHeaders = headers;
        navigationParent = headers.navigationGroup;
        setTitle(headers.pageTitle);
        if (swipeRefresh != null) {
            swipeRefresh.setEnabled(headers.pullToRefresh);
        }
    }

    /** Null shows the original page again; a link is shown here in place of the current page. */
    @Override
    public void loadLink(ResolvedLink link) {
        ResolvedLink target = link != null ? link : LinkRouter.resolver.resolve(originalUrl);
        if (target != null) {
            fetchInto(target.getUrl());
        }
    }

    /** Shows inline content of url in this page. */
    public void loadInline(String url, ModuleActivity activity) {
        fetchInto(url);
    }

    @Override
    protected void onContentLoaded(String shownUrl, PageHeaders headers) {
        super.onContentLoaded(shownUrl, headers);
        if (shownUrl != null && !shownUrl.equals(url)) {
            previousUrl = url;
            url = shownUrl;
            currentTag = shownUrl;
        }
        if (shownUrl != null) {
            lastUrl = shownUrl;
        }
        if (headers != null) {
            setPageHeaders(headers);
        }
    }
}
