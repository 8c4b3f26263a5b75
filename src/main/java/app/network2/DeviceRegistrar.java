/*
 * Posts a form with the given action, plus the device id when SiteSettings.device is set, to
 * {root}/api/kurogo/device. The call is enqueued, so run returns at once and the outcome is only
 * logged.
 */
package app.network2;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import app.settings.SiteSettings;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/** Registers the device with the current site, or unregisters it, in the background. */
public class DeviceRegistrar implements Runnable {
    private static final String TAG = DeviceRegistrar.class.getSimpleName();
    private final String action;

    public DeviceRegistrar(AppCompatActivity activity, String action) {
        this.action = action;
    }

    @Override
    public void run() {
        Request.Builder builder = NetworkClient.newRequestBuilder(SiteSettings.rootUrl + "/api/kurogo/device");
        // Null when the root URL is not a valid http(s) URL; then nothing is sent.
        if (builder == null) {
            return;
        }
        FormBody.Builder form = new FormBody.Builder().add("action", action);
        if (SiteSettings.device != null) {
            form.add("device", SiteSettings.device);
        }
        // enqueue runs the call on OkHttp's threads; its callbacks only log.
        NetworkClient.getClient().newCall(builder.post(form.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, action + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.i(TAG, action + ": " + response.code());
                // Only the status code is used; closing releases the connection.
                response.close();
            }
        });
    }
}
