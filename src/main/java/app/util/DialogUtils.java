package app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import app.R;

public class DialogUtils {
    public static void showDialog(Activity activity, String title, String message) {
        showDialog(activity, title, message, -1, null);
    }

    /** An OK dialog; icon -1 shows none, a null listener just closes it. */
    public static void showDialog(Activity activity, String title, String message, int icon,
                                  DialogInterface.OnClickListener onOk) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOk);
        if (icon != -1) {
            builder.setIcon(icon);
        }
        builder.show();
    }

    /** Tells the user location services are off; the button both closes it and calls onClose. */
    public static void showLocationDisabledDialog(Activity activity, DialogInterface.OnClickListener onClose) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_services_title)
                .setMessage(R.string.location_services_rqrd_body)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onClose)
                .show();
    }

    /** Explains why the page wants the location before the system asks for the permission. */
    public static void showLocationPermissionDialog(Activity activity, DialogInterface.OnClickListener onAllow,
                                                    DialogInterface.OnClickListener onDeny) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.location_title)
                .setMessage(R.string.location_perm_body)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, onAllow)
                .setNegativeButton(R.string.cancel, onDeny)
                .show();
    }

    /** The camera permission was refused for good; offers the app's system settings. */
    public static void showCameraDisabledDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.camera_perm)
                .setMessage(R.string.camera_disabled_body)
                .setPositiveButton(R.string.common_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                android.net.Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
