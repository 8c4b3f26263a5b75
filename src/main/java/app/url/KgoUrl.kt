package app.url

import android.net.Uri

/** The parts of a URL the app reads. */
interface KgoUrl {
    val url: String?
    val isInternal: Boolean
    val path: String?
    val scheme: String?
    val fragment: String?
    val hasQuery: Boolean
    /** Query parameters without the app's own `_kgo` ones. */
    val queryParams: Map<String, List<String>>
    val allQueryParams: Map<String, List<String>>
    val authority: String?
    val userInfo: String?
    val host: String?
    val uri: Uri?
    val isAbsolute: Boolean
    val lastSegment: String?
    val hasPath: Boolean
    val pathSegments: List<String>
    /** The URL with everything in it, as the app requests it. */
    val internalUri: Uri?
    /** The URL without the app's own `_kgo` parameters, as the site knows it. */
    val externalUri: Uri?
    val isExternal: Boolean
    val name: String?
    val isHttps: Boolean
    val isValid: Boolean
    val type: String?
    val isBlank: Boolean

    fun getParam(key: String): String?
    fun isType(otherType: String): Boolean
    fun hasParam(key: String): Boolean

    /** Where back navigation from this page leads: none, module, site, current or a URL. */
    val navigationParent: String?
        get() = getParam("_kgourl_navparent")
}
