package com.dalnetec.isptv.data.prefs

/**
 * Snapshot of the active session: server root, username and password.
 *
 * If any of the three is blank the session is treated as
 * unauthenticated — see [isAuthenticated].
 */
data class SessionCredentials(
    val serverUrl: String,
    val user: String,
    val pass: String,
) {
    /**
     * Whitespace-only values count as blank, so they also fail this check.
     */
    val isAuthenticated: Boolean
        get() = serverUrl.isNotBlank() && user.isNotBlank() && pass.isNotBlank()

    /**
     * Replaces the generated data-class form, which would print pass.
     */
    override fun toString(): String =
        // Leaves the credentials themselves out.
        "SessionCredentials(authenticated=$isAuthenticated)"
}
