/*
 * Adapts the WebView's cookie store to java.net's CookieManager, so an HTTP client that uses that
 * API sends the same cookies as the WebView.
 */
package cookies

import java.net.CookieManager
import java.net.CookieStore
import java.net.URI
import android.webkit.CookieManager as AndroidCookieManager

/**
 * Supplies request cookies from the WebView's cookie manager; cookies from responses are not stored here.
 */
class WebViewCookieManager(
    private val androidCookieManager: AndroidCookieManager
) : CookieManager() {
    override fun get(uri: URI?, requestHeaders: Map<String, List<String>>?): Map<String, List<String>> {
        if (uri == null) return mapOf()

        // Gives an empty map when the WebView has no cookie for the URI, otherwise one Cookie
        // header holding the WebView's whole cookie string.
        return buildMap {
            val cookie = androidCookieManager.getCookie(uri.toString())
            if (cookie != null) {
                put("Cookie", listOf(cookie))
            }
        }
    }

    override fun put(uri: URI?, responseHeaders: Map<String, List<String>>?) {}

    override fun getCookieStore(): CookieStore {
        // No java.net CookieStore stands behind this manager, so callers must go through get.
        throw UnsupportedOperationException()
    }
}
