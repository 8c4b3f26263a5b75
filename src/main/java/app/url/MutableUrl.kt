/*
 * Wraps a parsed URL held in delegate and forwards every link property and lookup to it, so the
 * parse happens once instead of on each read. addParam and addParams rebuild the URL string from
 * the current Uri with the extra query parameters and parse it again. The result replaces
 * delegate, and all later reads see the new parse. When delegate is null, each Boolean property
 * reads false, each collection reads empty and each other value reads null.
 */
package app.url

import android.net.Uri
import core.util.logWarning

// Delegates to a parsed URL that is re-created whenever query parameters are added.
class MutableUrl(
    override val originalUrl: String,
    private val getAppUrl: () -> String,
    private val getBaseUrl: () -> String,
) : ResolvedLink {

    /**
     * Parsed once at construction and replaced only by addParam and addParams. It stays null when
     * the original string cannot be parsed.
     */
    private var delegate: KgoUrl? = createUrl(originalUrl)

    public override val url: String?
        get() = delegate?.url

    /**
     * The ?: false fallback covers a null delegate. A link that failed to parse therefore reports
     * as not internal, and the same holds for the other flags below.
     */
    public override val isInternal: Boolean
        get() = delegate?.isInternal ?: false

    public override val path: String?
        get() = delegate?.path

    public override val scheme: String?
        get() = delegate?.scheme

    public override val fragment: String?
        get() = delegate?.fragment

    public override val hasQuery: Boolean
        get() = delegate?.hasQuery ?: false

    public override val queryParams: Map<String, List<String>>
        get() = delegate?.queryParams ?: emptyMap()

    public override val allQueryParams: Map<String, List<String>>
        get() = delegate?.allQueryParams ?: emptyMap()

    public override val authority: String?
        get() = delegate?.authority

    public override val userInfo: String?
        get() = delegate?.userInfo

    public override val host: String?
        get() = delegate?.host

    public override val uri: Uri?
        get() = delegate?.uri

    public override val isAbsolute: Boolean
        get() = delegate?.isAbsolute ?: false

    public override val lastSegment: String?
        get() = delegate?.lastSegment

    public override val hasPath: Boolean
        get() = delegate?.hasPath ?: false

    public override val pathSegments: List<String>
        get() = delegate?.pathSegments ?: emptyList()

    public override val internalUri: Uri?
        get() = delegate?.internalUri

    public override val isExternal: Boolean
        get() = delegate?.isExternal ?: false

    public override val name: String?
        get() = delegate?.name

    public override val isHttps: Boolean
        get() = delegate?.isHttps ?: false

    public override val externalUri: Uri?
        get() = delegate?.externalUri

    public override val isValid: Boolean
        get() = delegate?.isValid ?: false

    public override val type: String?
        get() = delegate?.type

    public override val isBlank: Boolean
        get() = delegate?.isBlank ?: false

    public override fun getParam(key: String): String? = delegate?.getParam(key)

    public override fun isType(otherType: String): Boolean = delegate?.isType(otherType) ?: false

    public override fun hasParam(key: String): Boolean = delegate?.hasParam(key) ?: false

    fun createUrl(url: String): ParsedUrl? = ParsedUrl.create(url, getAppUrl, getBaseUrl)

    fun addParam(key: String, value: String?) {
        delegate = delegate?.uri?.buildUpon()?.let { builder ->
            createUrl(
                url = builder.appendQueryParameter(key, value)
                    .build()
                    .toString()
            )
        } ?: run {
            // This branch runs when delegate or its Uri is null, or when the rebuilt string does
            // not parse. The current delegate is kept rather than cleared.
            logWarning("KgoUrl was not in a valid state before attempting to add param", null)
            delegate
        }
    }

    fun addParams(params: Map<String, List<String>>?) {
        // Every value of each key is appended in map order, so a list of two values yields the key
        // twice. An empty list adds nothing for that key.
        delegate = delegate?.uri?.buildUpon()?.let { builder ->
            params?.forEach { (key, values) ->
                values.forEach { value ->
                    builder.appendQueryParameter(key, value)
                }
            }
            // The URL is parsed again even when params is null, so delegate is replaced by a new
            // parse of the same string.
            createUrl(
                url = builder.build().toString()
            )
        } ?: run {
            // As in addParam, a missing Uri or a failed parse logs a warning and leaves delegate
            // unchanged.
            logWarning("KgoUrl was not in a valid state before attempting to set params", null)
            delegate
        }
    }
}
