/*
 * Exposes an onValue method to page JavaScript through the JavascriptInterface annotation.
 */
package app.web;

import android.webkit.JavascriptInterface;

import modolabs.kurogo.webview.KgouiWebView;

public class ValueBridge {

    public ValueBridge(KgouiWebView webView, String callback) {
    }

    @JavascriptInterface
    public void onValue(final String val) {
    }

}
