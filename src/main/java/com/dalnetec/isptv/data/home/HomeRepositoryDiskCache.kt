package com.dalnetec.isptv.data.home

import com.dalnetec.isptv.data.prefs.SessionCredentials
import java.util.concurrent.CancellationException
import kotlin.io.readText
import kotlinx.coroutines.sync.withLock

internal suspend fun HomeRepository.loadDiskCache(
    credentials: SessionCredentials,
    generation: Int,
    owner: String,
): HomeData? {
    // Memory-cache lookup, file read and commit all run under gate, so concurrent loads apply one
    // at a time.
    gate.withLock {
        requireCurrent(credentials, generation)
        synchronized(commitLock) { cache?.takeIf { cacheOwner == owner && cachedEpoch == generation } }?.let { return it }
        val disk = try {
            val file = cacheFile?.takeIf { it.exists() } ?: return null
            json.decodeFromString(HomeRepository.DiskCache.serializer(), file.readText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A missing, unreadable or unparsable file is treated as no cache.
            return null
        }
        if (disk.owner != owner) return null
        requireCurrent(credentials, generation)
        synchronized(commitLock) {
            // Epoch rechecked under commitLock so data is not stored after the catalog was
            // invalidated.
            check(generation == epoch.get()) { "Catalog invalidated" }
            cache = disk.data
            cacheOwner = owner
            cachedEpoch = generation
        }
        return disk.data
    }
}
