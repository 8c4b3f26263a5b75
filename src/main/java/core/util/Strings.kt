/*
 * Maps null or empty strings to null, and logs warnings under one tag.
 */
package core.util

import android.util.Log

fun String?.nullIfEmpty(): String? = if (this.isNullOrEmpty()) null else this

fun logWarning(message: String, throwable: Throwable?) {
    Log.w("kurogo", message, throwable)
}
