/*
 * Deferred action holding an activity and a page URL; invoking it passes both to
 * UrlRouter.requestDeviceCredential and returns that call's result as its own value.
 */
package app.menu.adapter;

import kotlin.jvm.functions.Function0;

import modolabs.kurogo.activity.ModuleActivity;

public final class HeaderLoader implements Function0 {
    public final ModuleActivity activity;
    public final String pageUrl;

    public HeaderLoader(ModuleActivity activity, String pageUrl) {
        this.activity = activity;
        this.pageUrl = pageUrl;
    }

    @Override
    public final Object invoke() {
        return UrlRouter.requestDeviceCredential(this.activity, this.pageUrl);
    }
}
