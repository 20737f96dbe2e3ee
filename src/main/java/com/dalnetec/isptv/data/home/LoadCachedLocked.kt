package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.panel.BrandingConfig
import com.dalnetec.isptv.data.prefs.SessionCredentials
import kotlinx.coroutines.sync.withLock

/** Serialised collapse: acquire the lock, double-check, load, validate, persist. */
internal suspend fun HomeRepository.loadCachedLocked(
    credentials: SessionCredentials,
    gen: Int,
    refresh: Boolean,
    cfg: BrandingConfig
): HomeData = gate.withLock {
    requireCurrent(credentials, gen)
    val owner = cacheIdentity(credentials)
    if (!refresh) {
        synchronized(commitLock) {
            // The memory cache is reused only for these credentials and this epoch.
            cache?.takeIf { cacheOwner == owner && cachedEpoch == gen }
        }?.let { return@withLock it }
    }
    val data = load(cfg, credentials)
    // Checked again because the session may change while the load suspends.
    requireCurrent(credentials, gen)
    saveToDisk(owner, data, gen)
    // Commit to memory only if the epoch hasn't moved since this load started.
    synchronized(commitLock) {
        // Throws IllegalStateException if the epoch moved during the load, leaving the memory
        // cache untouched.
        check(gen == epoch.get()) { "Catalog invalidated" }
        cache      = data
        cacheOwner = owner
        cachedEpoch = gen
    }
    data
}
