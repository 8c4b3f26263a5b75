/*
 * Resolves an optional URL through the link router and returns the first path segment of the
 * result, or null when there is none.
 */
package app.deeplink

import android.net.Uri
import app.url.LinkRouter
import app.url.ResolvedLink

class UriPathParser(url: String?) {

  private val url: ResolvedLink? = url?.let { LinkRouter.resolver.resolve(it) }

  fun firstPathSegment(): String? {
    return url?.toUriString()?.let { Uri.parse(it) }?.pathSegments?.let { pathSegments ->
      if (pathSegments.size > 0) {
        pathSegments[0]
      } else null
    }
  }
}
