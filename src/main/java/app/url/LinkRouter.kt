package app.url

import app.config.AppConfig
import app.settings.SiteSettings

/** Resolves URL strings against the current app and site URLs. */
class LinkRouter {
    fun resolve(url: String?): ResolvedLink? {
        if (url.isNullOrBlank()) return null
        return MutableUrl(url, { AppConfig.getAppUrl() ?: "" }, { SiteSettings.rootUrl?.let { "$it/" } ?: "" })
            .takeIf { it.url != null }
    }

    companion object {
        /** The app's one resolver. */
        @JvmField
        val resolver = LinkRouter()
    }
}
