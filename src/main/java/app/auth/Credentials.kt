package app.auth

import app.core.network2.NetworkDefaults
import app.settings.SiteSettings
import android.net.Uri

/** A user name and password for an HTTP authentication challenge. */
class Credentials(@JvmField val username: String, @JvmField val password: String)

/**
 * The app's default credentials answer challenges from the site's own host; other hosts get null.
 */
fun getCredentials(host: String, realm: String?): Credentials? {
    val siteHost = SiteSettings.rootUrl?.let { Uri.parse(it).host }
    return NetworkDefaults.defaultCredentials?.takeIf { host == siteHost }
}
