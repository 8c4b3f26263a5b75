/*
 * Runs on the UI thread after a valid login return to show the activity's progress indicator and
 * tag the WebView, so that the next LoginWebClient.onPageFinished knows a credential confirmation
 * is in progress.
 */
package app.web;

import android.webkit.WebView;

import app.StringResources;

import modolabs.kurogo.activity.ModuleActivity;

public class CredentialConfirmTask implements Runnable {

    public final ModuleActivity activity;
    public final WebView webView;

    public CredentialConfirmTask(LoginWebClient loginClient, ModuleActivity activity,
                                 WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public void run() {
        activity.setProgressVisible(true);
        // onPageFinished only tests this tag for null, then clears it.
        webView.setTag(StringResources.confirm_credential_msg, Boolean.TRUE);
    }
}
