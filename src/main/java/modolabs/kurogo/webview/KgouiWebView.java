package modolabs.kurogo.webview;

import android.content.Context;
import android.webkit.WebView;

/** The WebView of a popup window a page opens. */
public class KgouiWebView extends WebView {
    public KgouiWebView(Context context) {
        super(context);
    }
}
