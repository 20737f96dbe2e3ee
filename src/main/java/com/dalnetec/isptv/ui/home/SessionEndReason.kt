/*
 * Two values that record why a session ended: deactivation or an expired demo.
 */
package com.dalnetec.isptv.ui.home

enum class SessionEndReason {
    DEACTIVATED,
    DEMO_EXPIRED,
}
