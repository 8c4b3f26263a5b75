package app;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.fragment.ContentFragment;
import app.menu.adapter.ModuleNavigator;
import app.network2.HelloResponseHandler;
import app.web.JsBridge;
import modolabs.kurogo.activity.ModuleActivity;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app on the stand-in site and works its pages as a user would. */
public abstract class PageTest extends AppTest {
    protected ModuleActivity activity;

    /** Opens a page of the site, after the home page, and returns it once shown. */
    protected ContentFragment openPage(String path) {
        if (activity == null) {
            HelloResponseHandler.helloDeferred = false;
            activity = Robolectric.buildActivity(ModuleActivity.class).setup().get();
            waitFor("hello", () -> activity.getCurrentFragment() instanceof ContentFragment
                    || HelloResponseHandler.helloDeferred);
            if (HelloResponseHandler.helloDeferred) {
                // The app drops a hello answered before its activity started; started, it asks again.
                activity.reloadSite();
            }
            waitFor("home page", () -> activity.getCurrentFragment() instanceof ContentFragment);
        }
        String url = server.url() + path;
        ModuleNavigator.loadUrl(activity, url);
        waitFor(url, () -> activity.getCurrentFragment() instanceof ContentFragment
                && url.equals(((ContentFragment) activity.getCurrentFragment()).url));
        return (ContentFragment) activity.getCurrentFragment();
    }

    /** A tap on a link, as the page's script reports it. */
    protected static void tap(ContentFragment page, String url) {
        ((JsBridge) shadowOf(page.webView).getJavascriptInterface("KgoBridge")).customLinkClick(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
