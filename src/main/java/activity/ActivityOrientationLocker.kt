/*
 * Forces each activity that becomes current into portrait unless the is_tablet resource is true,
 * by watching id 2 on the monitor.
 */
package activity

import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.Observable
import app.R
import app.observable.PropertyChangedCallback

class ActivityOrientationLocker(val activityMonitor: ActivityLifecycleMonitor) {

    init {
        activityMonitor.addOnPropertyChangedCallback(PropertyChangedCallback { sender: Observable, propertyId: Int ->
            // property id of currentActivity
            if (propertyId == 2) {
                // Null when the current activity was just cleared, so nothing is applied.
                activityMonitor.currentActivity?.apply { applyPhoneOrientation(this) }
            }
        })
    }

    fun applyPhoneOrientation(activity: AppCompatActivity) {
        if (!activity.resources.getBoolean(R.bool.is_tablet)) {
            activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
