package activity

/** A screen that shows a network error and tries again once the connection is back. */
interface NetworkErrorFragment {
    companion object {
        /** The local broadcast such a screen receives when the connectivity may have changed. */
        const val CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE"
    }
}
