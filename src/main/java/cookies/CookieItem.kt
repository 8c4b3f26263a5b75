/*
 * Holds one cookie as a domain-plus-path key, its name and its full Set-Cookie text, and converts
 * it to and from a JSON object with those three string fields. fromCookie builds an item from an
 * OkHttp cookie, toJson writes it, and fromJson reads it back, logging and returning null on any
 * failure instead of throwing.
 */
package cookies

import android.util.Log
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import json.textOrNull
import okhttp3.Cookie

data class CookieItem(
    val domainAndPath: String,
    val name: String,
    val setCookieHeader: String
) {
    companion object {
        fun fromCookie(cookie: Cookie) : CookieItem {
            // Domain and path are joined with no separator, so domain "a.com" and path "/x" give
            // the key "a.com/x"; the header is the cookie's toString text.
            return CookieItem("${cookie.domain}${cookie.path}", cookie.name, cookie.toString())
        }

        fun fromJson(json: String) =
            try {
                val jsonTree = ObjectMapper().readTree(json)
                val domainAndPath = jsonTree.textOrNull("domainAndPath")
                val name = jsonTree.textOrNull("name")
                val setCookieHeader = jsonTree.textOrNull("setCookieHeader")

                // If textOrNull gives null for any of the three fields, the throw below is caught
                // and the result is a logged null.
                if (domainAndPath != null && name != null && setCookieHeader != null) {
                    CookieItem(domainAndPath, name, setCookieHeader)
                }
                else throw Exception("Null value when trying to create CookieItem")
            }
            catch (e: Throwable) {
                Log.e("CookieItem", "Error creating CookieItem from JSON", e)
                null
            }
    }

    @Throws(JsonProcessingException::class)
    fun toJson(): String {
        val objectMapper = ObjectMapper()
        val jsonNode = objectMapper.createObjectNode()
        jsonNode.put("domainAndPath", domainAndPath)
        jsonNode.put("name", name)
        jsonNode.put("setCookieHeader", setCookieHeader)
        return objectMapper.writeValueAsString(jsonNode)
    }

    // An item is identified by domain, path and name; the header is not compared.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CookieItem

        if (domainAndPath != other.domainAndPath) return false
        if (name != other.name) return false

        return true
    }

    /**
     * Uses only the two fields that equals compares, so items that are equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = domainAndPath.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }
}
