/*
 * Declares an observable registration holder built on shared preferences, a seconds clock and a
 * register-request callback.
 */
package registration

import android.content.SharedPreferences

class RegistrationStore(
        private val sharedPreferences: SharedPreferences,
        getCurrentTimestampSeconds: () -> Long,
        makeRegisterRequest: () -> Unit
) : androidx.databinding.BaseObservable()
