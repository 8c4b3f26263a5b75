/*
 * Tracks which AppCompatActivity is current and how many activities are started, driven by the
 * Application lifecycle callbacks. Activities that are created, started or resumed become current
 * unless they are finishing or destroyed. Stopped or destroyed activities are cleared only if they
 * are still current. The started count sets isActivityInForeground. getActivity suspends until
 * setCurrentActivity supplies an activity when none is current.
 */
package activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.BaseObservable
import app.bindable.bindable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

class ActivityLifecycleMonitor() : BaseObservable(), Application.ActivityLifecycleCallbacks {
    private val foregroundDelegate = bindable(7, false)
    /**
     * Created with 2, the id ActivityOrientationLocker filters on to react to currentActivity
     * changes.
     */
    private val currentActivityDelegate = bindable(2, null as AppCompatActivity?)

    var isActivityInForeground: Boolean by foregroundDelegate
    var currentActivity: AppCompatActivity? by currentActivityDelegate

    // Completed with the next usable activity for a waiting getActivity() call
    private var activityDeferred: CompletableDeferred<AppCompatActivity>? = null

    fun setCurrentActivity(activity: Activity) {
        if (activity is AppCompatActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) {
                currentActivity = activity
                // A deferred completes only once and is then dropped, so a later wait gets a live
                // activity.
                activityDeferred?.complete(activity)
                activityDeferred = null
            }
        }
    }

    // Number of started activities
    var startedCount: Int = 0
        @Synchronized
        set(value) {
            val old = field
            field = value
            // Id 3 is notified only on a real change, but isActivityInForeground is reassigned
            // every time; going from 1 to 0 sets it false.
            if (old != value) {
                notifyPropertyChanged(3)
            }
            isActivityInForeground = value > 0
        }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        setCurrentActivity(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        clearCurrentActivity(activity)
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        setCurrentActivity(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        // Set before counting, so when the count turns foreground on, the current activity is
        // already in place.
        setCurrentActivity(activity)
        startedCount = startedCount + 1
    }

    override fun onActivityStopped(activity: Activity) {
        // Cleared before the decrement. With A started, then B started, then A stopped, the count
        // goes from 2 to 1 and B stays current.
        clearCurrentActivity(activity)
        startedCount = startedCount - 1
    }

    @Synchronized
    fun clearCurrentActivity(activity: Activity) {
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    suspend fun getActivity(): AppCompatActivity = coroutineScope {
        var activity = currentActivity
        if (activity == null) {
            // A wait still pending is shared.
            activity = activityDeferred?.await()
        }
        if (activity != null) {
            return@coroutineScope activity
        }
        // Nothing is current and no wait is pending, so a new deferred is stored for
        // setCurrentActivity to complete.
        val deferred = CompletableDeferred<AppCompatActivity>(null)
        activityDeferred = deferred
        deferred.await()
    }
}
