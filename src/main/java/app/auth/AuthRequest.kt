package app.auth

import kotlinx.coroutines.CoroutineScope
import modolabs.kurogo.activity.ModuleActivity

/** A page to open once the login of its authority is confirmed. */
class AuthRequest(
    @JvmField val activity: ModuleActivity,
    @JvmField val scope: CoroutineScope,
    /** The page, with the login parameters that name its authority. */
    @JvmField val url: String,
)
