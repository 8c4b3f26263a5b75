/*
 * Asks for one runtime permission at a time and routes each answer back to the listener that asked
 * for it. When the permission is already held, requestPermission calls the listener at once.
 * Otherwise it files the listener under a new request code in a shared map and asks the system.
 * The activity must pass each result to onRequestPermissionsResult, which takes the listener out
 * of the map by that code and calls it.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import modolabs.kurogo.activity.ModuleActivity;

/** Runtime permissions, with the listener of each pending request kept by its request code. */
public class PermissionChecker {
    private static final Map<Integer, PermissionUtils.PermissionListener> pending = new HashMap<>();
    /**
     * Codes start at 1000 and rise by one per request: the first request gets 1000 and the second
     * gets 1001.
     */
    private static int nextRequestCode = 1000;

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isLocationEnabled();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static synchronized void requestPermission(ModuleActivity activity, String permission,
                                                      PermissionUtils.PermissionListener listener) {
        if (hasPermission(activity, permission)) {
            listener.onPermissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        pending.put(requestCode, listener);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /** Passes a permission result on to the listener that asked for it. */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        PermissionUtils.PermissionListener listener;
        // The same class lock that the synchronized requestPermission holds, so a code is never
        // read while it is being filed; the listener is called after the lock is released.
        synchronized (PermissionChecker.class) {
            listener = pending.remove(requestCode);
        }
        if (listener == null) {
            return;
        }
        // Only one permission is asked for per request, so the first result decides; an empty
        // array counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
        } else {
            listener.onPermissionDenied();
        }
    }
}
