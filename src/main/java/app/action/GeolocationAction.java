/*
 * Answers a geolocation bridge command with the device's last known position. execute checks for a
 * callback, then that location is turned on, then for fine location permission, asking through
 * dialogs where needed. The permission outcome arrives through the listener methods, and
 * onPermissionGranted reads the position from the enabled providers.
 */
package app.action;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.url.ResolvedLink;
import app.util.DialogUtils;
import app.util.PermissionChecker;
import app.util.PermissionUtils;
import modolabs.kurogo.activity.ModuleActivity;

/**
 * geolocation: answers the last known location as {"latitude", "longitude", "accuracy"}, after
 * the user turned location on and let the app use it. Without a callback there is nothing to do.
 */
public class GeolocationAction extends BridgeAction implements PermissionUtils.PermissionListener {
    public GeolocationAction(ResolvedLink link, ModuleActivity activity) {
        super(link, activity);
    }

    @Override
    public void execute() {
        // Without a callback no answer could reach the page, so no dialog or permission request is
        // made.
        if (param("callback") == null) {
            return;
        }
        if (!PermissionChecker.isLocationEnabled(activity)) {
            DialogUtils.showLocationDisabledDialog(activity, (dialog, which) -> fail("location disabled"));
        } else if (!PermissionChecker.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The first button requests the permission with this action as listener. The second
            // reports denial to the page.
            DialogUtils.showLocationPermissionDialog(activity,
                    (dialog, which) -> PermissionChecker.requestPermission(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION, this),
                    (dialog, which) -> onPermissionDenied());
        } else {
            onPermissionGranted();
        }
    }

    @Override
    public void onPermissionDenied() {
        fail("permission denied");
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onPermissionGranted() {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Providers are checked in the order the manager lists them. The first non-null fix wins,
        // and later providers are not queried.
        for (String provider : manager.getProviders(true)) {
            if (location == null) {
                location = manager.getLastKnownLocation(provider);
            }
        }
        // No enabled provider, or none with a cached fix, ends in "no location".
        if (location == null) {
            fail("no location");
            return;
        }
        try {
            answer(new JSONObject().put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
        } catch (JSONException e) {
            fail("no location");
        }
    }
}
