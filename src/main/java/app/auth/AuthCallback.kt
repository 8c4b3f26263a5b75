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
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import modolabs.kurogo.application.KurogoApplication

/**
 * Opens the page of an [AuthRequest] with the stored login key of its authority once the device
 * credential is confirmed. Without a stored key, [headerLoader] asks for the credential the plain
 * way and the login follows.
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
        val key = AppConfig.getAppPreferences().getString(LoginKeys.authorityKey(authority), null)
        val challenger = KurogoApplication.challenger
        val challengeRequest = ChallengeRequest(
            activity.getString(R.string.opt_title), activity.getString(R.string.confirm_credential_msg)
        )
        if (key == null || challenger == null || !challenger.canIssueChallenge(challengeRequest)) {
            headerLoader()
            return
        }
        challenger.issueChallenge(challengeRequest, Challenger.BiometricChallengeContext(authority)) { result ->
            if (result is Challenger.Result.Success) {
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

/** The app's device credential challenger, fed with the activity results the app publishes. */
fun createChallenger(app: KurogoApplication): BiometricChallenger =
    BiometricChallenger(app, GlobalScope, KurogoApplication.activityResults) {
        KurogoApplication.activityTracker.getActivity()
    }
