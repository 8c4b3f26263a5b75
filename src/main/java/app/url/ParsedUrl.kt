package app.url

import android.net.Uri
import app.config.AppUrls
import java.net.URI

/** A URL string parsed once, made absolute against the site's base URL. */
class ParsedUrl private constructor(
    override val originalUrl: String,
    override val url: String,
    override val uri: Uri,
    appUrl: String?,
    baseUrl: String?,
) : ResolvedLink {

    override val scheme: String? = uri.scheme
    override val host: String? = uri.host
    override val authority: String? = uri.authority
    override val userInfo: String? = uri.userInfo
    override val fragment: String? = uri.fragment
    override val path: String? = uri.path
    override val pathSegments: List<String> = if (uri.isHierarchical) uri.pathSegments else emptyList()
    override val lastSegment: String? = pathSegments.lastOrNull()
    override val hasPath: Boolean = pathSegments.isNotEmpty()
    override val isAbsolute: Boolean = Uri.parse(originalUrl).isAbsolute
    override val isHttps: Boolean = scheme == "https"
    override val isBlank: Boolean = url.isBlank()
    override val isValid: Boolean = scheme != null && (uri.isOpaque || host != null || scheme == "file")
    override val name: String? = originalUrl

    override val allQueryParams: Map<String, List<String>> =
        if (uri.isHierarchical && uri.query != null) {
            uri.queryParameterNames.associateWith { uri.getQueryParameters(it) }
        } else {
            emptyMap()
        }
    override val queryParams: Map<String, List<String>> = allQueryParams.filterKeys { !it.startsWith("_kgo") }
    override val hasQuery: Boolean = allQueryParams.isNotEmpty()

    override val type: String? = when {
        url.startsWith(AppUrls.appUrl) || (!appUrl.isNullOrEmpty() && url.startsWith(appUrl)) -> "app"
        scheme != "http" && scheme != "https" -> scheme
        baseUrl != null && host != Uri.parse(baseUrl).host -> "external"
        pathSegments.contains("api") -> "api"
        else -> "web"
    }

    override val isInternal: Boolean = type == "app"

    /** Off-site links open outside the app unless they say how to show them in it. */
    override val isExternal: Boolean = type == "external" && !hasParam("_kgourl_nativebrowser")

    override val internalUri: Uri = uri

    override val externalUri: Uri =
        if (uri.isHierarchical && allQueryParams.keys.any { it.startsWith("_kgo") }) {
            uri.buildUpon().clearQuery().apply {
                queryParams.forEach { (key, values) -> values.forEach { appendQueryParameter(key, it) } }
            }.build()
        } else {
            uri
        }

    override fun getParam(key: String): String? = allQueryParams[key]?.firstOrNull()

    override fun isType(otherType: String): Boolean = type == otherType

    override fun hasParam(key: String): Boolean = allQueryParams.containsKey(key)

    override fun toString(): String = url

    companion object {
        /** Null for a blank string or one that is not a URL. */
        fun create(url: String, getAppUrl: () -> String, getBaseUrl: () -> String): ParsedUrl? {
            val original = url.trim()
            if (original.isEmpty()) return null
            return try {
                val baseUrl = getBaseUrl().takeIf { it.isNotEmpty() }
                val absolute = if (Uri.parse(original).isAbsolute || baseUrl == null) {
                    original
                } else {
                    URI(baseUrl).resolve(original).toString()
                }
                ParsedUrl(original, absolute, Uri.parse(absolute), getAppUrl(), baseUrl)
            } catch (e: Exception) {
                null
            }
        }
    }
}
