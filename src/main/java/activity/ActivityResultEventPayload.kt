/*
 * Holds an activity result's request code, result code and optional Intent.
 */
package activity

import android.content.Intent

data class ActivityResultEventPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)
