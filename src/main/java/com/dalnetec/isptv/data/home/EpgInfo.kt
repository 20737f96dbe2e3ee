/*
 * Holds current and next programme info and decides when to refetch it, based on timing.
 */
package com.dalnetec.isptv.data.home

data class EpgInfo(
    val title: String = "",
    val desc: String = "",
    val start: Long = 0L,
    val stop: Long = 0L,
    val next: String = "",
    val nextStart: Long = 0L,
    val loaded: Boolean = false,
    val fetchedAt: Long = System.currentTimeMillis() / 1000,
) {
    /** @param now current time in epoch seconds. */
    fun needsRefresh(now: Long = System.currentTimeMillis() / 1000): Boolean {
        val age = now - fetchedAt
        // A missing or future fetch time forces a refresh.
        if (fetchedAt <= 0L || age < 0L) return true
        if (!loaded) return age >= 60
        if (stop > 0L && now >= stop) return true
        // There is no current show yet, but the next one has started.
        if (start == 0L && nextStart > 0L && now >= nextStart) return true
        // With stop set, an age of 200 seconds keeps the entry; without it, the entry refreshes.
        val maxAge = if (stop > 0L) 300L else 120L
        return age >= maxAge
    }
}
