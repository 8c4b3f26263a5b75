/*
 * Shows a dialog saying that switching site failed, on whatever thread runs it; confirming it
 * resets the site settings and starts a new SiteSwitchTask for the same activity.
 */
package app.network2;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.R;
import app.settings.SiteSettings;
import app.util.DialogUtils;

public class SiteSwitchFailedRunnable implements Runnable {
    public final AppCompatActivity activity;

    public SiteSwitchFailedRunnable(HelloResponseHandler networkResponseHandler, AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DialogUtils.showDialog(activity,
                activity.getString(R.string.error_site_switch_failed),
                activity.getString(R.string.error_site_switch_failed_description),
                -1,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings are reset before the task starts, so the new switch begins from
                        // cleared site settings.
                        SiteSettings.reset();
                        new SiteSwitchTask(activity).execute();
                    }
                }
        );
    }
}
