/*
 * Shows an error message and a retry button, built in code without a layout file. The message
 * comes from the intent's EXTRA_MESSAGE, which createIntent fills from a ParseError; a generic
 * text stands in when it is missing. A retry restarts the app on the current site root through
 * UrlRouter. It runs when the button is pressed, or when a connectivity broadcast arrives while
 * the network is up. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package modolabs.kurogo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import activity.NetworkErrorFragment;
import app.R;
import app.base.BaseActivity;
import app.menu.adapter.UrlRouter;
import app.parser.ParseError;
import app.settings.SiteSettings;
import modolabs.kurogo.application.KurogoApplication;

/** Shows an error that keeps the app from showing the site, with a way to try again. */
public class ErrorActivity extends BaseActivity implements NetworkErrorFragment {
    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Receives the CONNECTIVITY_CHANGE local broadcast that KurogoApplication sends when the
     * connection comes back. The network is checked again on arrival, so a broadcast received
     * while offline does not retry.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (KurogoApplication.isNetworkConnected(context)) {
                retry();
            }
        }
    };

    public static Intent createIntent(Context context, ParseError error) {
        return new Intent(context, ErrorActivity.class)
                .putExtra(EXTRA_CODE, error.code)
                .putExtra(EXTRA_MESSAGE, error.message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.generic_error_title);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView message = new TextView(this);
        message.setId(R.id.error_message);
        String text = getIntent().getStringExtra(EXTRA_MESSAGE);
        // A null message extra, for example when the ParseError had no message, falls back to the
        // generic description.
        message.setText(text != null ? text : getString(R.string.generic_error_description));
        layout.addView(message);
        Button retry = new Button(this);
        retry.setText(R.string.common_retry);
        retry.setOnClickListener(v -> retry());
        layout.addView(retry);
        setContentView(layout);
        // A local broadcast, so only senders inside the app reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(connectivityReceiver,
                new IntentFilter(NetworkErrorFragment.CONNECTIVITY_CHANGE));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the receiver would stay registered
        // after the activity is gone and could still start a retry.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    /** Starts the app over on the current site. */
    private void retry() {
        // Switches to SiteSettings.rootUrl, the site already in use, so the whole start runs again
        // instead of just reloading one page.
        UrlRouter.switchSiteUrl(this, SiteSettings.rootUrl);
    }
}
