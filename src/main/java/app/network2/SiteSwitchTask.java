/*
 * Runs the hello request on AsyncTask's phases. onPreExecute shows the splash unless one is
 * already up. doInBackground sets HelloResponseHandler.helloInFlight during the fetch and clears
 * it on each path. It turns no answer or a gateway timeout into onFailure, and loads navigation
 * after a clean answer. onPostExecute first repeats the task if a hello was deferred; otherwise,
 * on success, it shows navigation and, with showSplash, the start page.
 */
package app.network2;

import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.fragment.SplashFragment;
import app.menu.adapter.UrlRouter;
import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;
import okhttp3.Response;

/**
 * Runs the hello request for the current site off the main thread. With showSplash the splash
 * screen stays up until the site answers and the home page is then loaded.
 */
public class SiteSwitchTask extends AsyncTask<Void, Void, Boolean> {
    public static class Options {
        /**
         * Defaults to true; false runs the hello without a splash and without loading the start
         * page.
         */
        public boolean showSplash = true;
    }

    public final Options options = new Options();
    /**
     * Weak, so the background work does not keep the activity alive.
     */
    private final WeakReference<AppCompatActivity> activityRef;

    public SiteSwitchTask(AppCompatActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        AppCompatActivity activity = activityRef.get();
        if (options.showSplash && activity instanceof ModuleActivity
                && activity.getSupportFragmentManager().findFragmentByTag(SplashFragment.TAG) == null) {
            UrlRouter.showSplash((ModuleActivity) activity, false);
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        AppCompatActivity activity = activityRef.get();
        // A collected activity ends the task as failed without any request.
        if (activity == null) {
            return false;
        }
        HelloResponseHandler handler = new HelloResponseHandler();
        HelloResponseHandler.helloInFlight = true;
        Response response = handler.fetch(activity);
        if (response == null) {
            HelloResponseHandler.helloInFlight = false;
            // onFailure opens the error screen through BaseHelloRequest.
            handler.onFailure(null, new IOException("No answer from " + handler.getRequestUrl()));
            return false;
        }
        if (NetworkInterceptor.isGatewayTimeout(response)) {
            HelloResponseHandler.helloInFlight = false;
            handler.onFailure(null, new IOException("Gateway timeout from " + handler.getRequestUrl()));
            return false;
        }
        // An error answer is the splash screen's to show; no start page follows it.
        boolean handled = handler.handleResponse(response) && HelloResponseHandler.parser.parseError == null;
        HelloResponseHandler.helloInFlight = false;
        if (handled) {
            // Runs synchronously here, on the background thread, so navigation is loaded before
            // onPostExecute shows it.
            new NavigationLoader().run();
        }
        return handled;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        AppCompatActivity activity = activityRef.get();
        // An answer that came before the activity had started was put off; now it has, ask again.
        if (HelloResponseHandler.helloDeferred && KurogoApplication.isActive() && activity != null
                && !activity.isFinishing()) {
            // Cleared before the retry, so the task repeats only if the retry is deferred again.
            HelloResponseHandler.helloDeferred = false;
            SiteSwitchTask retry = new SiteSwitchTask(activity);
            // The retry keeps this task's splash choice; the early return skips showing navigation
            // for this run.
            retry.options.showSplash = options.showSplash;
            retry.execute();
            return;
        }
        // Navigation is shown on any success; the start page additionally needs showSplash and an
        // activity that is not finishing.
        if (success && activity instanceof ModuleActivity) {
            ((ModuleActivity) activity).showNavigation();
        }
        if (success && options.showSplash && activity instanceof ModuleActivity && !activity.isFinishing()) {
            ((ModuleActivity) activity).showStartPage();
        }
    }
}
