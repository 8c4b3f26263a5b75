/*
 * Keeps a collection of cookie items, stored as a JSON array in which each entry is one item's
 * JSON string, and finds an item by URL and cookie name. add and getCookie lock on the collection.
 * A lookup walks the URL from the host root down to its full path and returns the first item whose
 * key and name both match.
 */
package cookies

import android.util.Log
import com.fasterxml.jackson.databind.ObjectMapper
import json.StringListType
import okhttp3.HttpUrl

/**
 * The default is a set, and fromJson also builds one, so items that are equal by key and name
 * collapse to a single entry.
 */
class CookieItemData(val items: MutableCollection<CookieItem> = mutableSetOf()) {
    companion object {
        fun fromJson(json: String) =
            try {
                val items = mutableListOf<CookieItem>()
                // Entries that CookieItem.fromJson rejects are skipped, while a malformed outer
                // array makes the whole result null.
                val stringList = ObjectMapper().readValue(json, StringListType())
                for (item in stringList) {
                    CookieItem.fromJson(item)?.let { items.add(it)}
                }
                // When the list holds duplicates, toMutableSet keeps the first of them.
                CookieItemData(items.toMutableSet())
            }
            catch (e: Throwable) {
                Log.e("CookieItemData", "Error creating CookieItemData from JSON", e)
                null
            }
    }

    fun add(cookieItem: CookieItem) {
        synchronized(items) {
            // Items are equal by domainAndPath and name: a new value replaces the held one.
            items.remove(cookieItem)
            items.add(cookieItem)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItemData

        // Compares items by CookieItem equality, so two datas whose cookies differ only in header
        // text are equal.
        if (items != other.items) return false

        return true
    }

    override fun hashCode(): Int {
        return items.hashCode()
    }

    fun getCookie(url: HttpUrl, cookieName: String): CookieItem? {
        return synchronized(items) {
            findCookie(items, url, cookieName)
        }
    }

    // Tries the host root first, then each longer path prefix of the url.
    private fun findCookie(items: Collection<CookieItem>, url: HttpUrl, cookieName: String) : CookieItem? {
        // With url.host "a" and url.pathSegments ["b", "c"], the keys tried are "a/", "a/b", then "a/b/c".
        var foundItem = matchCookie(items, "${url.host}/", cookieName)
        if (foundItem != null) return foundItem

        // Each segment lengthens the prefix, so the shortest matching path wins; for a URL ending
        // in "/", the last segment is empty and the key becomes host plus a trailing "/".
        var basePath = ""
        for (path in url.pathSegments) {
            basePath += "/$path"
            foundItem = matchCookie(items, "${url.host}$basePath", cookieName)
            if (foundItem != null) return foundItem
        }

        return null
    }

    private fun matchCookie(items: Collection<CookieItem>, domainAndPath: String, name: String) : CookieItem? {
        return items.firstOrNull { cookie ->
            cookie.domainAndPath == domainAndPath && cookie.name == name
        }
    }
}
