package app.web

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.HttpAuthHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewDatabase
import android.widget.Toast
import app.StringResources
import app.auth.getCredentials
import app.fragment.WebFragment
import app.menu.adapter.UrlRouter
import app.url.LinkRouter
import app.url.MutableUrl
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import modolabs.kurogo.activity.ModuleActivity

/**
 * Custom WebViewClient that handles the scenario when user clicks on a link in a web page
 */
open class ModuleWebViewClient(fragment: WebFragment, private val url: String?) :
    WebViewClientBase(fragment.requireActivity() as ModuleActivity), JsBridge.JsListener {
    /**
     * Weak so the WebView's client never keeps the fragment alive; every callback checks for null.
     */
    private val fragmentRef: WeakReference<WebFragment> = WeakReference<WebFragment>(fragment)

    override fun onPageFinished(view: WebView, url: String) {
        val fragment = fragmentRef.get()
            // Page completion is forwarded only while the fragment is referenced and added.
            if (fragment != null && fragment.isAdded) {
                fragment.onPageLoaded()
            } else {
                Log.w(TAG, "no fragment when page finished")
            }
    }

    override fun onReceivedHttpAuthRequest(
        view: WebView,
        handler: HttpAuthHandler,
        host: String,
        realm: String) {
        val fragment = fragmentRef.get()
        if (fragment != null && fragment.isAdded) {
            // Credentials from getCredentials take priority over those saved in the WebView.
            val credentials = getCredentials(host, realm)
            if (credentials != null) {
                handler.proceed(credentials.username, credentials.password)
            } else {
                if (handler.useHttpAuthUsernamePassword()) {
                    val cred: Array<String>?
                    cred = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        WebViewDatabase.getInstance(fragment.requireContext())
                            .getHttpAuthUsernamePassword(host, realm)
                    } else {
                        @Suppress("DEPRECATION")
                        view.getHttpAuthUsernamePassword(host, realm)
                    }
                    // Expects exactly username then password; any other shape counts as no
                    // credentials.
                    if (cred != null && cred.size == 2) {
                        handler.proceed(cred[0], cred[1])
                    } else {
                        Log.e(TAG, "no credentials to handle challenge!")
                        Toast.makeText(
                            fragment.activity,
                            fragment.getString(StringResources.generic_error_description),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        handler.cancel()
                    }
                } else {
                    handler.cancel()
                }
            }
        }
    }

    @SuppressLint("NewApi")
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Only GET requests are examined; every request still ends in the default handling below.
        if (request.url != null && "GET".equals(request.method)) {
            var absolute = false
            val requestUrl = request.url.toString()
            try {
                val uri = Uri.parse(requestUrl)
                // Relative or opaque URLs, such as mailto:, skip the guesses and keep a null type.
                absolute = uri.isHierarchical && uri.isAbsolute && !uri.isOpaque
            } catch (t: Throwable) {
                // not a parsable URL
            }
            var mimeType: String? = null
            if (absolute) {
                // try the default approaches
                mimeType = URLConnection.guessContentTypeFromName(requestUrl)
                if (mimeType == null) {
                    var path: String? = ""
                    try {
                        path = Uri.parse(requestUrl).path
                    } catch (t: Throwable) {
                        // missing path
                    }
                    // Uri gives a null path when the URL has none.
                    if (path == null) {
                        path = ""
                    }
                    mimeType = if (path.endsWith(".css")) {
                        "text/css"
                    } else if (path.endsWith(".js")) {
                        "application/javascript"
                    } else if (path.endsWith(".json")) {
                        "application/json"
                    } else if (path.endsWith(".woff")) {
                        "font/woff"
                    } else if (path.endsWith(".ttf")) {
                        "font/ttf"
                    } else if (path.endsWith(".jsp")) {
                        "text/html"
                    } else {
                        null
                    }
                }
                if (mimeType == null) {
                    try {
                        // Opens an extra connection just to read the Content-Type header, then
                        // closes it.
                        val connection = URL(requestUrl).openConnection()
                        val contentType = connection.contentType
                        (connection as? HttpURLConnection)?.disconnect()
                        val parts = contentType.split(";".toRegex()).toTypedArray()
                        // Drops parameters: "text/calendar; charset=utf-8" gives "text/calendar";
                        // a missing header leaves the type null.
                        mimeType = parts[0].trim { it <= ' ' }
                    } catch (t: Throwable) {
                        // content type not available
                    }
                }
            }
            // Downloads start only when the fragment's activity is a ModuleActivity.
            val activity = fragmentRef.get()?.activity
            if (activity is ModuleActivity) {
                // The download runs alongside; returning super's response still lets the WebView
                // load the request.
                if (UrlRouter.isCalendarOrDocument(mimeType)) {
                    val resolvedUrl = LinkRouter.resolver.resolve(requestUrl)
                    UrlRouter.downloadFile(activity, resolvedUrl, mimeType)
                }
            }
        }
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Give the host application a chance to take over the control when a new
     * url is about to be loaded in the current WebView. If WebViewClient is not
     * provided, by default WebView will ask Activity Manager to choose the
     * proper handler for the url. If WebViewClient is provided, return true
     * means the host application handles the url, while return false means the
     * current WebView handles the url.
     *
     * @param view The WebView that is initiating the callback.
     * @param url  The url to be loaded.
     * @return True if the host application wants to leave the current WebView
     * and handle the url itself, otherwise return false.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        val fragment = fragmentRef.get()
        return if (fragment != null && fragment.isAdded) {
            var urlObj = LinkRouter.resolver.resolve(url)
            val moduleActivity = fragment.activity
            if (urlObj != null && moduleActivity is ModuleActivity) {
                // Adds the page URL only once, so a URL routed again keeps its first value. A URL
                // without a query part, such as tel: or mailto:, would lose its number or address.
                if (!urlObj.hasParam("_kgourl_nativebrowser") && urlObj.uri?.isHierarchical == true) {
                    if (this.url != null && !this.url.isEmpty()) {
                        (urlObj as MutableUrl).addParam("_kgourl_nativebrowser", this.url)
                    }
                }
                // True means UrlRouter took the URL; otherwise false lets the WebView load it.
                if (UrlRouter.handleScheme(moduleActivity, urlObj)) {
                    return true
                }
            }
            false
        } else {
            // Don't load the URL when the fragment is gone.
            true
        }
    }

    /** A link the page's script intercepted: routed by its scheme, else opened as a page. */
    fun onLinkClick(url: String) {
        val fragment = fragmentRef.get() ?: return
        val moduleActivity = fragment.activity as? ModuleActivity ?: return
        moduleActivity.runOnUiThread {
            val link = LinkRouter.resolver.resolve(url)
            if (link != null && fragment.isAdded && !UrlRouter.handleScheme(moduleActivity, link)) {
                UrlRouter.navigate(moduleActivity, link)
            }
        }
    }

    /** A GET form's submission URL carries its fields and opens like a link; others post in the page. */
    fun onFormSubmit(submission: JsBridge.FormSubmission) {
        if ("GET".equals(submission.method, ignoreCase = true) && submission.url != null) {
            onLinkClick(submission.url)
        }
    }

    /** Page requests to URLs the app handles itself, such as bridge commands, go to the router. */
    fun onAjaxRequest(request: JsBridge.AjaxRequest) {
        val link = request.url?.let { LinkRouter.resolver.resolve(it) } ?: return
        if (!link.isWebLink) {
            onLinkClick(request.url)
        }
    }

    companion object {
        private val TAG = ModuleWebViewClient::class.java.simpleName
    }
}
