/*
 * Asks the user to confirm their device credential through the keyguard confirmation screen and
 * reports the outcome as a Challenger.Result. issueChallenge stores the callback, then, in the
 * given coroutine scope, starts the confirm intent from the activity that getActivity returns. The
 * answer arrives later through the subscribed activity-result event, which checks the request code
 * from resources, clears the stored callback and passes it the mapped result. canIssueChallenge
 * must return true before issueChallenge is called.
 */
package biometric

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.R
import activity.ActivityResultEventPayload
import events.EventSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BiometricChallenger(
    context: Context,
    private val coroutineScope: CoroutineScope,
    activityResultEvent: EventSource<ActivityResultEventPayload>,
    private val getActivity: suspend () -> AppCompatActivity
) : Challenger {
    /**
     * Only the application context is kept, so the challenger does not hold on to an activity's
     * context.
     */
    private val context = context.applicationContext
    /**
     * Set by issueChallenge and cleared when a matching result arrives; a second issueChallenge
     * before that replaces the earlier callback, which is then never called.
     */
    private var onResult: ((Challenger.Result) -> Unit)? = null

    init {
        activityResultEvent.subscribe { result ->
            if (result.requestCode == confirmRequestCode) {
                // One result per challenge: a later request 21 (UrlRouter's own) is not its.
                onResult?.let { onResult = null; it(result.toResult()) }
            }
        }
    }

    override fun canIssueChallenge(request: ChallengeRequest): Boolean {
        val keyguardManager = ContextCompat.getSystemService(context, KeyguardManager::class.java)
        // True only when a keyguard manager exists and the device has a secure lock screen.
        return keyguardManager != null && keyguardManager.isKeyguardSecure
    }

    private fun ActivityResultEventPayload.toResult() =
        when (resultCode) {
            // OK means the credential was confirmed, CANCELED maps to a declined challenge, and
            // any other code maps to UNKNOWN.
            Activity.RESULT_OK -> Challenger.Result.Success
            Activity.RESULT_CANCELED -> Challenger.Result.Failure(Challenger.Result.Failure.Reason.CHALLENGE_DECLINED)
            else -> Challenger.Result.Failure(Challenger.Result.Failure.Reason.UNKNOWN)
        }

    /**
     * Read again on every access from the same resource that issueChallenge passes to
     * startActivityForResult, so both sides compare the same code.
     */
    private val confirmRequestCode get() =
        context.resources.getInteger(R.integer.keyguard_manager_confirm_device_credential_request_code)

    override fun issueChallenge(
        request: ChallengeRequest,
        biometricChallengeContext: Challenger.BiometricChallengeContext,
        onResult: (Challenger.Result) -> Unit
    ) {
        if (!canIssueChallenge(request)) {
            throw Exception("Call canIssueChallenge() before calling issueChallenge()")
        }

        this.onResult = onResult

        // If the keyguard manager is missing or gives no intent, nothing is started and the stored
        // callback is not called.
        coroutineScope.launch {
            val activity = getActivity()
            val keyguardManager = ContextCompat.getSystemService(context, KeyguardManager::class.java)
            val intent =
                keyguardManager
                    ?.createConfirmDeviceCredentialIntent(request.title, request.description)
            intent?.run {
                activity.startActivityForResult(
                    this,
                    context.resources.getInteger(
                        R.integer.keyguard_manager_confirm_device_credential_request_code
                    )
                )
            }
        }
    }

    /**
     * Does nothing, so a callback stored by issueChallenge stays in place.
     */
    override fun reset() {
    }
}
