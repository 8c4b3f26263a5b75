/*
 * Replaces the platform query parser and unescaper. The query is split on '&', and each pair is
 * split at its first '='. Runs of consecutive %XX escapes are decoded together as UTF-8, so a
 * multi-byte character decodes as one unit.
 */
package app.url

import android.net.UrlQuerySanitizer
import core.util.nullIfEmpty
import java.net.URLDecoder
import java.util.StringTokenizer
import java.util.regex.Pattern

class QuerySanitizer : UrlQuerySanitizer() {
    override fun parseQuery(query: String) {
        // Entries from a previous parse are dropped first, so each call reflects only the given
        // query.
        clear()
        // StringTokenizer skips adjacent delimiters, so "a&&b" yields just "a" and "b".
        val tokenizer = StringTokenizer(query, "&")
        while (tokenizer.hasMoreElements()) {
            val token = tokenizer.nextToken()
            if (!token.isEmpty()) {
                val pos = token.indexOf('=')
                // A token without '=' is stored as an unescaped attribute with a null value.
                if (pos < 0) {
                    addSanitizedEntry(unescape(token), null)
                } else {
                    // The split happens at the first '=' only, so "a=b=c" gives attribute "a" and
                    // value "b=c".
                    val attribute: String = token.substring(0, pos)
                    val value: String = token.substring(pos + 1)
                    parseEntry(attribute, value)
                }
            }
        }
    }

    override fun unescape(string: String): String {
        val pattern = Pattern.compile("[+%]")
        val matcher = pattern.matcher(string)
        // A string with no '+' or '%' is returned unchanged without building a copy.
        if (!matcher.find()) {
            return string
        }
        var i: Int = matcher.start()
        val length: Int = string.length
        val builder = StringBuilder(length)
        builder.append(string.substring(0, i))
        while (i < length) {
            var nextChunk: String = string[i].toString()
            if (nextChunk == "+") {
                nextChunk = " "
            } else if (nextChunk == "%" && i + 2 < length) {
                val codeBytes: String = string.substring(i)
                val cbLen = codeBytes.length
                var bytes = ""
                // Collect the run of consecutive %XX escapes starting here
                for (j in 0..cbLen step 3) {
                    if (j + 2 >= cbLen || codeBytes[j] != '%') {
                        break
                    }
                    val first: Char = codeBytes[j + 1]
                    val second: Char = codeBytes[j + 2]
                    if (!isHexDigit(first) || !isHexDigit(second)) {
                        // Stop if not a hex digit
                        break
                    }
                    bytes += "%" + first + second
                }
                // An empty run means the '%' is not a valid escape, so it is kept as a literal
                // character.
                val encodedValue = bytes.nullIfEmpty()
                if (encodedValue != null) {
                    nextChunk = URLDecoder.decode(encodedValue, "UTF-8")
                    // The index is moved to the last character of the run, and the i++ below steps
                    // past it. For "%C3%A9", i advances by 5 + 1 = 6.
                    i += encodedValue.length - 1
                }
            }
            builder.append(nextChunk)
            i++
        }
        return builder.toString()
    }
}
