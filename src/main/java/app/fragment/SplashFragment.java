/*
 * Shows the app name above a spinner while the site's hello request runs, and can gather the
 * device location first. The fragment is in SiteSettings.listeners from onCreate to onDestroy, so
 * a hello error reaches onParseError even before onStart. When the arguments ask for a location
 * check, onStart clears that flag and asks for the fine location permission. On a grant, the
 * newest last-known fix goes to LocationSettings and a SiteSwitchTask starts. On a denial before
 * the hello, the hello starts anyway.
 */
package app.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.R;
import app.menu.adapter.UrlRouter;
import app.network2.SiteSwitchTask;
import app.parser.ParseError;
import app.settings.LocationSettings;
import app.settings.SiteSettings;
import app.util.PermissionChecker;
import app.util.PermissionUtils;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * Shown while the app waits for the site's hello answer. With shouldCheckLocationBeforeHello it
 * first asks for the device location and then starts the hello itself.
 */
public class SplashFragment extends Fragment {
    public static final String TAG = "SplashFragment";
    /** The location is only asked for before the hello, not required by the site. */
    private boolean beforeHello;

    /** Shows the splash screen; from any thread. */
    public static void show(final ModuleActivity activity) {
        // With no activity there is nothing to post to, so nothing is shown.
        if (activity == null) {
            return;
        }
        // Posting to the main thread lets callers on background threads show the splash.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UrlRouter.showSplash(activity, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is built in code: a vertical, centred column with the app name at 24 (sp, the
        // TextView default unit) above an indeterminate ProgressBar.
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView name = new TextView(requireContext());
        name.setText(R.string.app_name);
        name.setTextSize(24);
        layout.addView(name);
        layout.addView(new ProgressBar(requireContext()));
        return layout;
    }

    /** Listens from creation on: the hello may answer before the splash is started. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removed again in onDestroy, so the listener list does not keep a destroyed splash.
        SiteSettings.listeners.add(this);
    }

    @Override
    public void onDestroy() {
        SiteSettings.listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        Bundle args = getArguments();
        // The flag is cleared in the arguments bundle itself, which stays with the fragment, so a
        // later onStart (for example, after the permission dialog closes) does not ask a second
        // time.
        if (args != null && args.getBoolean("shouldCheckLocationBeforeHello")) {
            args.putBoolean("shouldCheckLocationBeforeHello", false);
            // Decides what a denial does: before the hello it only skips the location; otherwise
            // it opens the error screen.
            beforeHello = true;
            requestLocation();
        }
    }

    /** The splash hid the action bar; the page that takes its place shows it again. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The action bar may be null when the activity has none.
        if (getActivity() instanceof ModuleActivity && ((ModuleActivity) getActivity()).getSupportActionBar() != null) {
            ((ModuleActivity) getActivity()).getSupportActionBar().show();
        }
    }

    /** Gets the device location for the hello request, then runs the hello again; any thread. */
    public void requestLocation() {
        // getActivity is null once the fragment is detached; then no permission is asked for.
        final ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PermissionChecker.requestPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION,
                        new PermissionUtils.PermissionListener() {
                            @Override
                            public void onPermissionDenied() {
                                // Before the hello, a denial still starts the hello;
                                // LocationSettings.location is left as it was, so no new fix is
                                // sent.
                                if (beforeHello) {
                                    beforeHello = false;
                                    new SiteSwitchTask(activity).execute();
                                    return;
                                }
                                // Outside the before-hello case, a denial is treated as fatal and
                                // ends on the error screen.
                                UrlRouter.showErrorActivity(activity, new ParseError(ParseError.LOCATION_REQUIRED,
                                        activity.getString(R.string.location_perm_rqrd_body)));
                            }

                            @Override
                            public void onPermissionGranted() {
                                // Cleared so that a later denial from another request takes the
                                // error path.
                                beforeHello = false;
                                storeLastLocation(activity);
                                new SiteSwitchTask(activity).execute();
                            }
                        });
            }
        });
    }

    /**
     * Called only from onPermissionGranted, after the location permission has been given.
     */
    @SuppressLint("MissingPermission")
    private static void storeLastLocation(ModuleActivity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(ModuleActivity.LOCATION_SERVICE);
        Location location = null;
        if (manager != null) {
            // getProviders(true) lists only enabled providers. The fix with the greatest getTime
            // wins: for example, GPS at time 1000 and network at 2000 gives the network fix.
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        }
        // Also stores null when no provider has a fix, so getRequestUrl then sends no lat/lon.
        LocationSettings.location = location;
    }

    /** The hello answer was an error: it is shown on the error screen. */
    public void onParseError(final ParseError error) {
        // May be called from a background thread; the error screen is opened on the main thread,
        // and only while the fragment still has its activity.
        final ModuleActivity activity = (ModuleActivity) getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UrlRouter.showErrorActivity(activity, error);
                }
            });
        }
    }
}
