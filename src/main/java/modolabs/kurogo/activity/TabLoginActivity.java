package modolabs.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.url.LinkRouter;
import app.url.ResolvedLink;
import app.util.LoginUrlChecker;

/**
 * A login page of its own, for logins that are not shown inside the module activity. When the
 * login returns, the page to open is handed back to the module activity as the result.
 */
public class TabLoginActivity extends LoginActivity {
    public static final int REQUEST_CODE = 33;
    public static final String EXTRA_URL = "url";

    public WebView webView;

    public static Intent createIntent(ModuleActivity activity, ResolvedLink link) {
        String loginUrl = LoginUrlChecker.getLoginUrl(activity, link);
        return new Intent(activity, TabLoginActivity.class)
                .putExtra(EXTRA_URL, loginUrl != null ? loginUrl : link.getUrl());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ResolvedLink link = LinkRouter.resolver.resolve(url);
                if (LoginUrlChecker.isLoginReturn(link)) {
                    String next = LoginUrlChecker.getDecodedParam(link, "_kgologin_url");
                    setResult(RESULT_OK, new Intent().putExtra(EXTRA_URL, next));
                    finish();
                    return true;
                }
                return false;
            }
        });
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
