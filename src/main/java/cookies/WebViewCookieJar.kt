package cookies

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.JavaNetCookieJar
import android.webkit.CookieManager as AndroidCookieManager

/**
 * Requests carry the WebView's cookies. Cookies that responses set go to the WebView, so the next
 * request sends them back, and are kept in the repository.
 */
class WebViewCookieJar(
    private val androidCookieManager: AndroidCookieManager,
    private val repository: CookieItemRepository
) : CookieJar by JavaNetCookieJar(WebViewCookieManager(androidCookieManager)) {

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        for (cookie in cookies) {
            androidCookieManager.setCookie(url.toString(), cookie.toString())
            repository.addItem(CookieItem.fromCookie(cookie))
        }
    }
}
