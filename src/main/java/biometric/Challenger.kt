package biometric

interface Challenger {
    fun canIssueChallenge(request: ChallengeRequest): Boolean

    fun issueChallenge(
        request: ChallengeRequest,
        biometricChallengeContext: BiometricChallengeContext,
        onResult: (Result) -> Unit
    )

    fun reset()

    /** Why a challenge is asked for, e.g. before a stored login key is used. */
    class BiometricChallengeContext(val authority: String)

    sealed class Result {
        object Success : Result()

        class Failure(val reason: Reason) : Result() {
            enum class Reason {
                CHALLENGE_DECLINED,
                UNKNOWN
            }
        }
    }
}

class ChallengeRequest(val title: CharSequence, val description: CharSequence)
