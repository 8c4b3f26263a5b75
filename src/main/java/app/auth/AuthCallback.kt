package app.auth

import app.R
import app.config.AppConfig
import app.fragment.LoginKeys
import app.menu.adapter.ModuleNavigator
import app.menu.adapter.UrlRouter
import app.url.LinkRouter
import biometric.BiometricChallenger
import biometric.ChallengeRequest
import biometric.Challenger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext
import modolabs.kurogo.application.KurogoApplication

/**
 * Opens the page of an [AuthRequest], whose authority has a stored login key, once the device
 * credential is confirmed through the app's challenger. When the challenger can't ask (no secure
 * lock), [headerLoader] goes to the keyguard itself, which opens the page directly without one.
 */
class AuthCallback(
    private val request: AuthRequest,
    private val authority: String,
    private val headerLoader: () -> Any?,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) { challenge() }
    }

    private fun challenge() {
        val activity = request.activity
        val challenger = KurogoApplication.challenger
        val challengeRequest = ChallengeRequest(
            activity.getString(R.string.opt_title), activity.getString(R.string.confirm_credential_msg)
        )
        if (challenger == null || !challenger.canIssueChallenge(challengeRequest)) {
            headerLoader()
            return
        }
        challenger.issueChallenge(challengeRequest, Challenger.BiometricChallengeContext(authority)) { result ->
            if (result is Challenger.Result.Success) {
                // A login redirect of the page itself is followed, not challenged again.
                UrlRouter.isLoginPending = true
                ModuleNavigator.fetchUrl(activity, request.url)
            } else {
                UrlRouter.showBiometricPrompt(activity, { challenge() }) {
                    AppConfig.getAppPreferences().edit().remove(LoginKeys.authorityKey(authority)).apply()
                    UrlRouter.launchLoginOrPage(activity, LinkRouter.resolver.resolve(request.url))
                }
            }
        }
    }
}

/**
 * The app's device credential challenger, fed with the activity results the app publishes. It
 * starts the credential screen on the main thread.
 */
fun createChallenger(app: KurogoApplication): BiometricChallenger =
    BiometricChallenger(app, MainScope(), KurogoApplication.activityResults) {
        KurogoApplication.activityTracker.getActivity()
    }
