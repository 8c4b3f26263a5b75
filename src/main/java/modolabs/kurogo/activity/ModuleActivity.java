/*
 * Hosts the site's pages as fragments in the content frame under the toolbar, with a drawer menu
 * of the site's navigation. On a first start, onCreate builds the views and registers the page
 * refresh receiver. It may switch to the site the intent names, then reloadSite runs the hello
 * request through SiteSwitchTask, and showStartPage opens the intent's URL once, or the home page.
 * currentFragment follows the back stack, so code such as LoginUrlChecker can read the page on
 * screen. Results from pickers, plugins, the device credential screen, the login screen and
 * permission requests are routed here, then published to KurogoApplication.activityResults.
 */
package modolabs.kurogo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import activity.ActivityResultEventPayload;
import app.R;
import app.base.BaseActivity;
import app.config.AppConfig;
import app.fragment.BaseFragment;
import app.menu.adapter.MenuFooterAdapter;
import app.menu.adapter.ModuleNavigator;
import app.menu.adapter.NavMenuAdapter;
import app.menu.adapter.UrlRouter;
import app.network2.NetworkInterceptor;
import app.network2.SiteSwitchTask;
import app.settings.SiteSettings;
import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.util.PermissionChecker;
import app.util.StreamUtils;
import app.util.UriUtils;
import app.web.ModuleChromeClient;
import kotlin.Unit;
import modolabs.kurogo.application.KurogoApplication;

/**
 * The app's main screen: the site's pages in the content frame under the toolbar. It starts with
 * the hello request to the site, then shows the home page or the page its intent names.
 */
public class ModuleActivity extends BaseActivity {
    /**
     * The URL extra to open after the hello; a plugin also returns its URL under this key.
     */
    public static final String EXTRA_URL = "url";
    /**
     * Request codes told apart in onActivityResult.
     */
    public static final int FILE_CHOOSER_REQUEST = 512;
    public static final int PLUGIN_REQUEST = 45;
    /**
     * The result code a plugin returns to ask that a URL be opened.
     */
    public static final int PLUGIN_RESULT = 111;
    public static final int DEVICE_CREDENTIAL_REQUEST = 21;

    /**
     * Kept in step with the back stack by the listener in onCreate, and also set directly through
     * setCurrentFragment.
     */
    private BaseFragment currentFragment;
    private Toolbar toolbar;
    private ViewGroup fullscreenContainer;
    private View bottomLoader;
    private View progress;
    /**
     * Public flags that other code reads; setLoading also shows or hides the bottom loader.
     */
    public boolean loading;
    public boolean loggingIn;

    /** Content of the page on screen that a background refresh brought (NetworkInterceptor). */
    private final BroadcastReceiver pageRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passes the refreshed content array and its page options to NetworkInterceptor, which
            // updates the page on screen.
            NetworkInterceptor.updatePageContent(ModuleActivity.this, intent.getStringArrayExtra("PageContent"),
                    intent.getParcelableExtra("PageOptions"));
        }
    };

    public static Intent createIntent(AppCompatActivity activity, ResolvedLink link) {
        // A null link gives an intent with a null URL, which showStartPage treats as the home
        // page.
        return createIntent(activity, link != null ? link.getUrl() : null);
    }

    public static Intent createIntent(AppCompatActivity activity, String url) {
        return new Intent(activity, ModuleActivity.class).putExtra(EXTRA_URL, url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_module);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        fullscreenContainer = findViewById(R.id.fullscreen_container);
        bottomLoader = findViewById(R.id.bottom_loader);
        progress = findViewById(R.id.progress);
        showNavigation();
        // The action string must match the one the page refresh sender uses; the receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(pageRefreshReceiver, new IntentFilter("j.a.i0.a"));
        final FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs on every back stack change. After a pop, currentFragment becomes whatever
                // now fills the content frame, or null when that is not a BaseFragment.
                Fragment fragment = fm.findFragmentById(R.id.content_frame);
                currentFragment = fragment instanceof BaseFragment ? (BaseFragment) fragment : null;
            }
        });
        // Only on a fresh start; a recreated activity skips the site switch and the hello.
        if (savedInstanceState == null) {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (url != null && "true".equals(getIntent().getStringExtra(LoginActivity.SITE_SWITCH_EXTRA))) {
                new SiteSettings(StreamUtils.trimSlashes(UriUtils.normalize(url), "/"));
                SiteSettings.saveSite();
                // The URL names the site, not a page, so removing it makes showStartPage open the
                // home page.
                getIntent().removeExtra(EXTRA_URL);
            }
            reloadSite();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageRefreshReceiver);
        super.onDestroy();
    }

    /** Runs the hello request with the splash screen up; the start page follows. */
    public void reloadSite() {
        new SiteSwitchTask(this).execute();
    }

    /**
     * Fills the menu with the site's navigation and a last row that reloads the site; a tapped
     * item opens its link.
     */
    public void showNavigation() {
        NavMenuAdapter navigation = new NavMenuAdapter(AppConfig.cachedNavigation, true);
        ListView menu = findViewById(R.id.left_drawer_list);
        menu.setAdapter(new MenuFooterAdapter(navigation, navigation.getViewTypeCount(), R.layout.navmenu_footer,
                getString(R.string.reload), () -> {
                    closeMenu();
                    reloadSite();
                    return Unit.INSTANCE;
                }));
        menu.setOnItemClickListener((parent, view, position, id) -> {
            // Rows carry their link as a tag under the drawer list's id; a row whose tag is not a
            // ResolvedLink does nothing.
            Object link = view.getTag(R.id.left_drawer_list);
            if (link instanceof ResolvedLink) {
                closeMenu();
                UrlRouter.navigateToUrl(this, (ResolvedLink) link);
            }
        });
    }

    private void closeMenu() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawers();
    }

    /** After the hello: the page the intent named, once, else the home page. */
    public void showStartPage() {
        String url = getIntent().getStringExtra(EXTRA_URL);
        // The extra is removed before loading, so a later hello, such as one from the menu's
        // reload row, opens the home page instead of this URL again.
        getIntent().removeExtra(EXTRA_URL);
        if (url != null) {
            ModuleNavigator.loadUrl(this, url);
        } else {
            ModuleNavigator.loadHome(this);
        }
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    public void setCurrentFragment(BaseFragment fragment) {
        currentFragment = fragment;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void showBottomLoader() {
        setVisible(bottomLoader, true);
    }

    public void hideBottomLoader() {
        setVisible(bottomLoader, false);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        setVisible(bottomLoader, loading);
    }

    public void setLoggingIn(boolean loggingIn) {
        this.loggingIn = loggingIn;
    }

    public void setProgressVisible(boolean visible) {
        setVisible(progress, visible);
    }

    /**
     * runOnUiThread lets background work toggle the loader and the progress view.
     */
    private void setVisible(final View view, final boolean visible) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void openUrl(String url, boolean mayPop) {
        UrlRouter.openUrl(this, LinkRouter.resolver.resolve(url), mayPop);
    }

    /** The container that holds a page's fullscreen view, shown over everything else. */
    public ViewGroup getFullscreenContainer() {
        // Getting the container also shows it, so onBackPressed counts fullscreen as on from this
        // call until exitFullscreen.
        fullscreenContainer.setVisibility(View.VISIBLE);
        return fullscreenContainer;
    }

    public void exitFullscreen() {
        fullscreenContainer.removeAllViews();
        fullscreenContainer.setVisibility(View.GONE);
        // The action bar can be null, so it is shown only when present.
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen; only a second press navigates back.
        if (fullscreenContainer.getVisibility() == View.VISIBLE) {
            exitFullscreen();
            return;
        }
        UrlRouter.navigateBack(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST) {
            ModuleChromeClient.handleChooserResult(resultCode, data);
        } else if (requestCode == PLUGIN_REQUEST) {
            // Only the plugin result code with a URL opens a page; any other plugin outcome is
            // ignored here.
            if (resultCode == PLUGIN_RESULT && data != null && data.getStringExtra(EXTRA_URL) != null) {
                UrlRouter.openUrlInActivity(this, LinkRouter.resolver.resolve(data.getStringExtra(EXTRA_URL)));
            }
        } else if (requestCode == DEVICE_CREDENTIAL_REQUEST) {
            onDeviceCredentialResult(resultCode);
        } else if (requestCode == TabLoginActivity.REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                // The login screen hands back the page to open once the login returns.
                ModuleNavigator.fetchUrl(this, data.getStringExtra(TabLoginActivity.EXTRA_URL));
            } else {
                // The login was left: a later login redirect may open one again.
                UrlRouter.isLoginPending = false;
            }
        }
        // Every result, whatever its code and however it was handled above, also goes to those
        // waiting on activityResults.
        KurogoApplication.activityResults.publish(new ActivityResultEventPayload(requestCode, resultCode, data));
    }

    /** The page that asked for the device credential opens once it is confirmed. */
    private void onDeviceCredentialResult(int resultCode) {
        // The path waiting for the credential is kept as a toolbar tag under the content frame's
        // id. It is cleared first, so each result acts on it at most once.
        final Object path = toolbar.getTag(R.id.content_frame);
        toolbar.setTag(R.id.content_frame, null);
        // Without a stored path there is no page to open, so the result is dropped.
        if (!(path instanceof String)) {
            return;
        }
        if (resultCode == RESULT_OK) {
            ModuleNavigator.fetchUrl(this, (String) path);
        } else {
            // On failure the biometric prompt is shown again. One callback asks for the device
            // credential again for the same path, and the other goes home.
            UrlRouter.showBiometricPrompt(this, () -> {
                UrlRouter.requestDeviceCredential(this, (String) path);
                return Unit.INSTANCE;
            }, () -> {
                UrlRouter.goHome(this);
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to PermissionChecker, which finds the waiting listener by its request
        // code.
        PermissionChecker.onRequestPermissionsResult(requestCode, grantResults);
    }
}
