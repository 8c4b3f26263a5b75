/*
 * Holds URL helpers: a query-parameter map, a choice of Uri form by criteria, and the types that
 * describe how two links match.
 */
package app.url

import android.net.Uri

object UrlHelper {

    /**
     * Keys whose getQueryParameters list is empty map to null instead of to an empty list.
     */
    fun queryParams(uri: Uri): Map<String, List<String>?> {
        return uri.queryParameterNames.associateWith {
            uri.getQueryParameters(it)
                .takeIf(List<String>::isNotEmpty)
        }
    }

    /**
     * Only urlType is read here. The include-query and include-fragment flags play no part in
     * which Uri is chosen.
     */
    fun resolveUri(link: KgoUrl, criteria: Criteria): Uri? = when (criteria.urlType) {
        Criteria.UrlType.ABSOLUTE -> link.uri
        Criteria.UrlType.EXTERNAL -> link.externalUri
        Criteria.UrlType.INTERNAL -> link.internalUri
    }

    data class Criteria(
        val urlType: UrlType = UrlType.EXTERNAL,
        val isIncludeQuery: Boolean = true,
        val isIncludeFragment: Boolean = true,
    ) {
        enum class UrlType {
            ABSOLUTE,
            EXTERNAL,
            INTERNAL,
        }
    }

    sealed class MatchResult {
        object Match : MatchResult()

        /**
         * Holds the criteria used in the comparison and one flag for each part that differed.
         */
        data class Mismatch(
            val criteria: Criteria,
            val isNullComparision: Boolean = false,
            val isSchemeMismatch: Boolean = false,
            val isHostMismatch: Boolean = false,
            val isPathMismatch: Boolean = false,
            val isQueryMismatch: Boolean = false,
            val isFragmentMismatch: Boolean = false,
        ) : MatchResult()
    }
}
