package modolabs.kurogo.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import activity.ActivityLifecycleMonitor;
import activity.ActivityOrientationLocker;
import activity.ActivityResultEventPayload;
import activity.NetworkErrorFragment;
import app.auth.AuthCallbackKt;
import app.auth.Credentials;
import app.core.network2.NetworkDefaults;
import app.event.EventSubject;
import app.network.ConnectionState;
import app.network.NetworkMonitor;
import app.network2.NetworkManager;
import app.observable.PropertyChangedCallback;
import app.settings.SiteSettings;
import biometric.BiometricChallenger;
import kotlin.Unit;

/**
 * The application: tracks the app's activities and the network, and holds the app's own settings,
 * read from the manifest's meta-data. The site URL there can be overridden by the "site_url"
 * setting.
 */
public class KurogoApplication extends Application {
    public static final String SETTINGS = "kurogo_settings";
    public static final String SITE_URL_SETTING = "site_url";

    public static KurogoApplication instance;
    public static ActivityLifecycleMonitor activityTracker;
    /** Activity results of module activities, for those waiting on one. */
    public static final EventSubject<ActivityResultEventPayload> activityResults = new EventSubject<>();
    public static BiometricChallenger challenger;
    public static volatile boolean siteSwitchPending;
    /** Activities between onStart and onStop. */
    public static volatile int activityCount;

    private NetworkMonitor networkMonitor;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        activityTracker = new ActivityLifecycleMonitor();
        registerActivityLifecycleCallbacks(activityTracker);
        activityTracker.addOnPropertyChangedCallback(new PropertyChangedCallback((sender, propertyId) -> {
            activityCount = activityTracker.getStartedCount();
            return Unit.INSTANCE;
        }));
        new ActivityOrientationLocker(activityTracker);
        networkMonitor = new NetworkMonitor(this);
        // A network error screen tries again once the network is back.
        networkMonitor.getConnectionSubject().subscribe(state -> {
            if (state instanceof ConnectionState.Connected) {
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(NetworkErrorFragment.CONNECTIVITY_CHANGE));
            }
            return Unit.INSTANCE;
        });
        challenger = AuthCallbackKt.createChallenger(this);
        SiteSettings.load();
        String authUser = metaData("modolabs.kurogo.HttpAuthUser");
        String authPassword = metaData("modolabs.kurogo.HttpAuthPassword");
        NetworkDefaults.defaultCredentials = authUser != null && authPassword != null
                ? new Credentials(authUser, authPassword) : null;
        NetworkManager.initNetwork(null);
    }

    public AppCompatActivity getCurrentActivity() {
        return activityTracker.getCurrentActivity();
    }

    /** Whether one of the app's activities is started; the app's one notion of being in use. */
    public static boolean isActive() {
        return activityTracker != null && activityTracker.isActivityInForeground();
    }

    public static boolean isInForeground() {
        return isActive();
    }

    public static boolean isRunning() {
        return isActive();
    }

    public static boolean isNetworkConnected(Context context) {
        return instance.networkMonitor.isConnected();
    }

    /** The site the app is for: the site_url setting, else the manifest's. */
    public static String getAppUrl() {
        String setting = instance.getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(SITE_URL_SETTING, null);
        return setting != null ? setting : metaData("modolabs.kurogo.SiteUrl");
    }

    public static String getManifestHomeUrl() {
        return metaData("modolabs.kurogo.HomeUrl");
    }

    /** The push sender the app accepts messages from; "" without one. */
    public static String getSenderId() {
        String senderId = metaData("modolabs.kurogo.SenderId");
        return senderId != null ? senderId : "";
    }

    private static String metaData(String name) {
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData != null ? metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
