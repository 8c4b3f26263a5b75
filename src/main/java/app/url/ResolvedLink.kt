package app.url

import android.net.Uri

/**
 * The routing questions asked of a link; each is answered from the URL and its `_kgourl_` and
 * `_kgologin_` parameters.
 */
interface ResolvedLink : KgoUrl {
    /** The string the link was resolved from. */
    val originalUrl: String?

    val absoluteUrl: String?
        get() = url

    /** The URL without query and fragment. */
    val address: String?
        get() = uri?.takeIf { it.isHierarchical }?.buildUpon()?.clearQuery()?.fragment(null)?.build()?.toString() ?: url

    /** The URL without the app's own parameters. */
    val link: String?
        get() = externalUri?.toString() ?: url

    val isSwitchLink: Boolean
        get() = hasParam(SITE_SWITCH) || hasParam(APP_SWITCH)

    /** "site" or "app" for switch links, else the URL's type. */
    val linkType: String?
        get() = when {
            hasParam(SITE_SWITCH) -> "site"
            hasParam(APP_SWITCH) -> "app"
            else -> type
        }

    val isNativeApp: Boolean
        get() = hasParam("_kgourl_nativeappreference") && !isWebLink

    val nativeUri: Uri?
        get() = getParam("_kgourl_nativeurl")?.let { Uri.parse(it) } ?: uri.takeUnless { isWebLink }

    val isFileLink: Boolean
        get() = scheme == "file" || scheme == "content"

    val isInline: Boolean
        get() = getParam("_kgourl_inline") == "1"

    val isWebLink: Boolean
        get() = scheme == "http" || scheme == "https"

    val isLogin: Boolean
        get() = allQueryParams.keys.any { it.startsWith("_kgologin_") }

    val target: String?
        get() = getParam("_kgourl_target")

    val fallbackUrl: String?
        get() = getParam("_kgourl_fallback")

    fun hasFallbackUrl(): Boolean = !fallbackUrl.isNullOrEmpty()

    fun hasFlag(flag: String): Boolean = isType(flag)

    fun toUriString(): String? = uri?.toString()

    /** The page options among the app's parameters (`_kgourl_`), in a new map. */
    val headers: Map<String, List<String>>
        get() = allQueryParams.filterKeys { it.startsWith("_kgourl_") }.toMutableMap()

    /** The app's own parameters (`_kgourl_` and `_kgologin_`), in a new map the caller may add to. */
    val params: MutableMap<String, List<String>>
        get() = allQueryParams.filterKeys { it.startsWith("_kgo") }.toMutableMap()

    companion object {
        const val SITE_SWITCH = "_kgourl_siteswitch"
        const val APP_SWITCH = "_kgourl_appswitch"
    }
}
