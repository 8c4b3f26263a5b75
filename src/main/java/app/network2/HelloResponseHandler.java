/*
 * Fetches the server's hello payload, copies its optional fields into the static app, site and
 * location settings, and reacts to the HTTP outcome. A caller runs fetch, which keeps the context
 * weakly, then hands the Response to handleResponse; responses can also arrive through onResponse.
 * handleResponse reads the body and gives it to the parser together with this handler, and
 * parseResponse copies the fields one by one. The two static volatile flags are visible across
 * threads and are set on the exit paths to record whether a hello is still running or has to be
 * done again later.
 */
package app.network2;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import androidx.appcompat.app.AppCompatActivity;

import okhttp3.Call;
import okhttp3.Response;

import app.R;
import app.config.AppConfig;
import app.fragment.SplashFragment;
import app.parser.ParseError;
import app.settings.LocationSettings;
import app.settings.SiteSettings;
import app.util.StringUtils;
import app.util.UriUtils;

import modolabs.kurogo.activity.ModuleActivity;
import modolabs.kurogo.application.KurogoApplication;

/**
 * Handles processing responses from hello requests
 *
 * <p>
 * To obtain the response to a hello requests, use the following to perform a fetch:
 * {@link #fetch(Context)}
 */
public class HelloResponseHandler extends BaseHelloRequest {
    private static final String TAG = HelloResponseHandler.class.getSimpleName();
    /**
     * Cleared on most exit paths of handleResponse and again, unconditionally, after it in
     * onResponse; only a 504 or null response leaves it unchanged there.
     */
    public static volatile boolean helloInFlight;
    /**
     * Set true only when a response is dropped because the app was in the background; the
     * successful and HTTP-location-required paths reset it.
     */
    public static volatile boolean helloDeferred;
    /**
     * When false, getCurrentFragment returns null, so parse errors are neither routed to the
     * splash screen nor sent to the listeners.
     */
    public boolean notifyOnError = true;

    public HelloResponseHandler() {
        super("kurogo", "hello");

        // preload the parser
        if (parser == null) {
            parser = new HelloParser();
        }
    }

    public Response fetch(Context context) {
        // Must run before getCurrentFragment or the non-success branch of handleResponse, which
        // read contextRef; the weak reference does not keep the caller's context alive.
        contextRef = new WeakReference<>(context);
        return NetworkClient.execute(context, getRequestUrl());
    }

    public Fragment getCurrentFragment() {
        // Returns null when the app is inactive, notifyOnError is false, or neither the fetch
        // context nor the application's current activity is a ModuleActivity.
        if (KurogoApplication.isActive()) {
            if (notifyOnError) {
                // prefer the context's activity, else the application's current activity
                Context context = contextRef.get();
                if (context instanceof ModuleActivity) {
                    return ((ModuleActivity) context).getSupportFragmentManager().findFragmentById(R.id.content_frame);
                }

                if (KurogoApplication.instance.getCurrentActivity() instanceof ModuleActivity) {
                    return KurogoApplication.instance.getCurrentActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
                }
            }
        }

        return null;
    }

    @Override
    public boolean parseResponse(JsonNode response) {
        // Each key is optional and applied on its own, so a payload with only some keys updates
        // only those settings; a null payload is the one case that returns false.
        if (response != null) {
            JsonNode node = response.get("version");
            if (node != null && !node.isNull()) {
                String version = node.asText();

                AppConfig.setVersion(version);
            }

            node = response.get("appURL");
            if (node != null && !node.isNull()) {
                String appURL = node.asText();

                AppConfig.setAppUrl(appURL);
            }

            JsonNode rootNode = response.get("rootURL");
            if (rootNode != null && !rootNode.isNull()) {
                String rootURL = rootNode.asText();

                // The root URL is stored with a trailing slash. appURL is applied above, so a
                // server-sent value wins; only when no app URL is known yet is one built from the
                // root URL's scheme and host-and-port, and a failure there leaves it unset.
                rootURL = StringUtils.ensureTrailing(rootURL, "/");
                if (AppConfig.getAppUrl() == null) {
                    try {
                        Uri uri = Uri.parse(rootURL);
                        String app_url = uri.getScheme() + "://" + UriUtils.getHostAndPort(uri);
                        AppConfig.setAppUrl(app_url);
                    } catch (Exception e) {
                    }
                }

                // A failure while storing the root URL is swallowed so the remaining keys are
                // still applied.
                try {
                    SiteSettings.setRootUrl(rootURL);
                } catch (Exception e) {
                }
            }

            node = response.get("homeURL");
            if (node != null && !node.isNull()) {
                String homeURL = node.asText();

                SiteSettings.setHomeUrl(homeURL);
            }

            node = response.get("authority");
            if (node != null && !node.isNull()) {
                SiteSettings.authority = node.asText();
            }

            node = response.get("authfailedURL");
            if (node != null && !node.isNull()) {
                SiteSettings.authFailedUrl = node.asText();
            }

            JsonNode modules = response.get("modules");
            if (modules != null && !modules.isNull()) {
                if (!modules.isNull()) {
                    // messaging modules
                    JsonNode module;
                    // A module is registered for messaging only when it has a non-empty id and its
                    // parentId is exactly one of the two messaging parents; others are ignored.
                    for (Iterator<JsonNode> iterator = modules.elements(); iterator.hasNext();) {
                        String moduleId = null;
                        String parent = null;
                        module = iterator.next();
                        if (module != null && !module.isNull()) {
                            node = module.get("id");
                            if (node != null && !node.isNull()) {
                                moduleId = node.asText();
                            }

                            node = module.get("parentId");
                            if (node != null && !node.isNull())
                                parent = node.asText();

                            if(parent != null && !TextUtils.isEmpty(moduleId)) {
                                if (parent.equals("kurogo_messaging") || parent.equals("modo_notifications")) {
                                    SiteSettings.addMessagingModule(moduleId);
                                }
                            }
                        }

                    }
                }
            }

            JsonNode capabilities = response.get( "capabilities");
            if (capabilities != null && !capabilities.isNull()) {
                // asBoolean coerces the node, so the text "true" or a non-zero number also turns
                // the setting on.
                JsonNode geolocation = capabilities.get("continuous-geolocation");
                if (geolocation != null && !geolocation.isNull()) {
                    boolean continuousGeolocation = geolocation.asBoolean();

                    LocationSettings.setContinuousGeolocation(continuousGeolocation);
                }
                JsonNode links = capabilities.get("outbound-links");
                if(links != null && !links.isNull()) {
                    String outboundLinks = links.asText();
                    AppConfig.setOutboundLinks(outboundLinks);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Returns true for any successful status, even when the body failed to parse, unless the
     * location branch below returns early; returns false when the app is inactive, location is
     * required, the body can't be read, or the status is another failure.
     */
    public boolean handleResponse(Response response) {
        // A response arriving while the app is in the background is discarded, and helloDeferred
        // records that the hello still has to be done.
        boolean isActive = KurogoApplication.isActive();
        if (!isActive) {
            String msg = "app is in bg, dropping hello response";
            Log.e(TAG, msg);
            response.close();
            helloDeferred = true;
            helloInFlight = false;
            return false;
        } else if (!response.isSuccessful() && response.code() == ParseError.LOCATION_REQUIRED) {
            Log.w(TAG, "Completing hello requires location");
            Fragment fragment = getCurrentFragment();
            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                ((SplashFragment) fragment).requestLocation();
            } else {
                Log.w(TAG, "got a splash fragment? " + (fragment != null));
                SplashFragment.show((ModuleActivity) KurogoApplication.instance.getCurrentActivity());
            }
            if (response.body() != null) {
                response.close();
            }
            helloDeferred = false;
            helloInFlight = false;
        } else if (response.isSuccessful()) {
            if (response.body() != null) {
                String body;
                try {
                    // string() consumes the body, so it can be read only once; a read failure
                    // closes the response and reports false.
                    body = response.body().string();
                } catch (IOException e) {
                    helloInFlight = false;
                    e.printStackTrace();
                    Log.e(TAG, "hello response body is bad");
                    response.close();

                    return false;
                }

                if (!parser.parse(body, this)) {
                    ParseError err = parser.parseError;
                    String msg = "Error parsing hello" + err.message;
                    Log.e(TAG, msg);
                    if (notifyOnError) {
                        // A location requirement reported inside the body is handled only when a
                        // splash fragment is current. Then the method returns false early and
                        // leaves helloDeferred as it was; otherwise it falls through and returns
                        // true.
                        if (ParseError.LOCATION_REQUIRED == err.code) {
                            // the hello requires location
                            Log.w(TAG, "Parse error, hello requires location");
                            Fragment fragment = getCurrentFragment();
                            if (fragment != null && SplashFragment.TAG.equals(fragment.getTag())) {
                                helloInFlight = false;
                                ((SplashFragment) fragment).requestLocation();
                                return false;
                            }
                        } else {
                            // notify the listeners of this error
                            ArrayList<SplashFragment> listeners = SiteSettings.listeners;
                            // Every registered splash fragment receives the same ParseError.
                            if (!listeners.isEmpty()) {
                                Iterator<SplashFragment> iterator = listeners.iterator();
                                while (iterator.hasNext()) {
                                    SplashFragment fragment = iterator.next();
                                    fragment.onParseError(err);
                                }
                            }
                        }
                    }
                } else {
                    // The device id header is taken only when none is stored yet, so an existing
                    // value survives later hellos; settings are saved only after a successful
                    // parse.
                    if (TextUtils.isEmpty(SiteSettings.device)) {
                        SiteSettings.device = response.header("X-Kurogo-Device");
                    }
                    SiteSettings.save();
                }
            }

            if (response.body() != null) {
                response.close();
            }

            helloInFlight = false;
            helloDeferred = false;

            return true;
        } else {
            // Any other status shows the site-switch failure dialog; helloInFlight is not cleared
            // here, but onResponse clears it after this method returns.
            String log = "response was not successful: " + response.code();
            Log.w(TAG, log);
            response.close();

            // The context given to fetch is cast to AppCompatActivity, and the failure dialog is posted to
            // its UI thread.
            if (contextRef != null) {
                AppCompatActivity activity = (AppCompatActivity) contextRef.get();
                if (activity != null) {
                    activity.runOnUiThread(new SiteSwitchFailedRunnable(this, activity));
                }
            }
        }

        return false;
    }

    @Override
    public void onResponse(Call call, Response response) {
        // isGatewayTimeout has already closed a 504; for a 504 or a null response nothing is
        // handled and both flags stay as they were.
        if (NetworkInterceptor.isGatewayTimeout(response)) return;

        handleResponse(response);

        helloInFlight = false;
    }
}
