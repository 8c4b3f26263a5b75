/*
 * Persists cookie items in shared preferences under a single key. The data is loaded once at
 * construction, and each change rewrites the whole JSON array and saves it with apply.
 */
package cookies

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.ObjectMapper
import okhttp3.HttpUrl

private const val dataKey = "cookie_item_repository_data"

class CookieItemRepository(private val getSharedPreferences: () -> SharedPreferences) {
    /**
     * A missing or unreadable stored value starts the repository with empty data.
     */
    private val data = getSharedPreferences().getString(dataKey, null)?.let { dataJson ->
        CookieItemData.fromJson(dataJson)
    } ?: CookieItemData()

    fun addItem(cookieItem: CookieItem) {
        synchronized(this) {
            data.add(cookieItem)
            save()
        }
    }

    fun getItem(url: HttpUrl, cookieName: String): CookieItem? {
        return synchronized(this) {
            data.getCookie(url, cookieName)
        }
    }

    @Synchronized
    fun clear() {
        data.items.clear()
        save()
    }

    private fun save() {
        getSharedPreferences()
            .edit()
            .putString(dataKey, ObjectMapper().writeValueAsString(data.items.map { it.toJson() }))
            .apply()
    }
}
