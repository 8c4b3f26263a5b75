package app.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.menu.adapter.ModuleNavigator;
import app.menu.adapter.UrlRouter;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * WebView client of a module activity: links whose scheme the app handles (bridge commands, mail,
 * phone, calendars, ...) go to UrlRouter, the rest load in the WebView.
 */
public class WebViewClientBase extends WebViewClient {
    public final WeakReference<ModuleActivity> activityRef;
    /** Tags of pages that are gone; bridge commands they still send are dropped. */
    private final Set<String> handledTags = Collections.synchronizedSet(new HashSet<String>());

    public WebViewClientBase(ModuleActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public boolean isHandled(String tag) {
        return tag != null && handledTags.contains(tag);
    }

    public void setHandled(String tag) {
        if (tag != null) {
            handledTags.add(tag);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ModuleActivity activity = ModuleNavigator.getActivityOrNull(activityRef);
        ResolvedLink link = LinkRouter.resolver.resolve(url);
        return activity != null && link != null && UrlRouter.handleScheme(activity, link);
    }
}
