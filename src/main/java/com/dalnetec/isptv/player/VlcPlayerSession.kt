/*
 * Wraps one libVLC MediaPlayer with a lifecycle that tracks whether video surfaces are ready, uses
 * a generation counter to drop stale work, and serializes native commands. Surface callbacks
 * update shared flags and use a serial number, so a delayed main-looper check ignores create or
 * destroy events that a newer event has superseded. An unexpected surface loss reaches the
 * listener once. Callers bind a layout on the main thread, then call ensureViewsAttached, which
 * attaches the views and polls until the surfaces are ready. Submitted blocks and close's teardown
 * run on VlcCommands.scope under VlcCommands.mutex, so they never interleave.
 */
package com.dalnetec.isptv.player

import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.videolan.R
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IVLCVout
import org.videolan.libvlc.util.VLCVideoLayout

class VlcPlayerSession(val player: MediaPlayer) {
    /**
     * Drawn from the shared counter and used only in log lines.
     */
    val id = nextId.incrementAndGet()
    private val closed = AtomicBoolean(false)
    /**
     * Work tagged with an older value is dropped by isCurrent; nextGeneration and close both
     * advance it.
     */
    private val generation = AtomicInteger()
    internal val surfacesReady = AtomicBoolean(false)
    internal var viewsAttached = false
    internal var intentionalDetach = false
    /**
     * Bumped on every create and destroy. Example: a create sets it to 1 and posts a check for 1;
     * if a destroy makes it 2 before that post runs, the check does nothing and surfacesReady
     * stays false.
     */
    internal var surfaceSerial = 0
    private var surfaceLostListener: (() -> Unit)? = null
    /**
     * Merges a burst of destroy events into one posted listener call.
     */
    private var surfaceLossPending = false
    internal val vout = player.vlcVout
    private val surfaceCallback = object : IVLCVout.Callback {
        override fun onSurfacesCreated(vlcVout: IVLCVout) {
            viewsAttached = true
            // Readiness is held back until the posted check confirms the views are still attached.
            surfacesReady.set(false)
            val serial = ++surfaceSerial
            // Surfaces count as ready only if no newer create/destroy happened before this runs.
            VlcCommands.main.post {
                if (!closed.get() && serial == surfaceSerial &&
                    viewsAttached && vout.areViewsAttached()) {
                    surfacesReady.set(true)
                    Log.i(TAG, "VLC session $id surfaces ready")
                }
            }
        }
        override fun onSurfacesDestroyed(vlcVout: IVLCVout) {
            // A loss counts if the surfaces were confirmed ready, or if views were attached but
            // not yet confirmed.
            val hadSurfaces = surfacesReady.getAndSet(false) || viewsAttached
            ++surfaceSerial
            viewsAttached = false
            Log.i(TAG, "VLC session $id surfaces destroyed intentional=$intentionalDetach")
            // Destroys caused by detachViews set intentionalDetach, so they never reach the
            // listener.
            if (hadSurfaces && !intentionalDetach && !closed.get() && !surfaceLossPending) {
                surfaceLossPending = true
                VlcCommands.main.post {
                    surfaceLossPending = false
                    // If the surfaces became ready again before this post ran, the loss is treated
                    // as recovered and not reported.
                    if (!closed.get() && !surfacesReady.get()) {
                        surfaceLostListener?.invoke()
                    }
                }
            }
        }
    }

    init {
        // The surface fields are plain vars with no synchronization, so construction, listener
        // setup and binding must happen on the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        vout.addCallback(surfaceCallback)
        Log.i(TAG, "VLC session $id created")
    }

    val isClosed: Boolean get() = closed.get()
    val currentGeneration: Int get() = generation.get()
    fun nextGeneration(): Int = generation.incrementAndGet()
    /**
     * Returns false after close, whatever value is passed.
     */
    fun isCurrent(value: Int): Boolean = !closed.get() && generation.get() == value
    fun setSurfaceLostListener(listener: (() -> Unit)?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        surfaceLostListener = listener
    }
    fun bindViews(layout: VLCVideoLayout, subtitles: Boolean, textureView: Boolean) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Rebinding is allowed only with the same layout, for example to change the subtitle or
        // texture flags; a different layout fails the check.
        check(!closed.get()); check(viewBinding == null || viewBinding!!.layout === layout)
        viewBinding = ViewBinding(layout, subtitles, textureView)
    }
    /**
     * Returns false if the generation is stale or nothing is bound. Throws if the surfaces are not
     * ready within 3000 ms, polling every 16 ms.
     */
    suspend fun ensureViewsAttached(generation: Int): Boolean {
        if (!withContext(Dispatchers.Main.immediate) {
                if (!isCurrent(generation)) return@withContext false
                val binding = viewBinding ?: return@withContext false
                // Reattaches only when the local flag or the vout reports detached; detachViews
                // first clears any half-attached state.
                if (!(viewsAttached && vout.areViewsAttached())) {
                    detachViews()
                    player.attachViews(binding.layout, null, binding.subtitles, binding.textureView)
                    // Read back from the vout rather than assumed, so a failed attach leaves this
                    // false.
                    viewsAttached = vout.areViewsAttached()
                    Log.i(TAG, "VLC session $id views attached generation=$generation texture=${binding.textureView}")
                }
                if (!binding.textureView && !surfacesReady.get()) {
                    layoutSurfaceViews(binding)
                }
                true
            }) {
            return false
        }
        val start = SystemClock.elapsedRealtime()
        // Leaves the loop early if the session closes or the generation moves on, and then returns
        // false.
        while (isCurrent(generation) && !surfacesReady.get()) {
            if (SystemClock.elapsedRealtime() - start >= 3_000L) {
                throw IllegalStateException("VLC video surface did not become ready")
            }
            delay(16)
        }
        return isCurrent(generation) && surfacesReady.get()
    }
    private fun layoutSurfaceViews(binding: ViewBinding) {
        val layout = binding.layout
        layout.post {
            // The identity check drops this post if bindViews replaced the binding or close
            // cleared it.
            if (closed.get() || viewBinding !== binding || !viewsAttached || !layout.isAttachedToWindow) return@post
            val width = layout.width; val height = layout.height
            // A zero size means no layout pass has happened yet, so this requests one and returns
            // without retrying.
            if (width <= 0 || height <= 0) {
                layout.requestLayout(); return@post
            }
            layout.findViewById<View?>(R.id.player_surface_frame)?.forceLayout()
            layout.forceLayout()
            // Measures exactly at the current size and lays out at the current position, so the
            // children lay out again even though the size is unchanged.
            layout.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            )
            layout.layout(layout.left, layout.top, layout.left + width, layout.top + height)
            layout.invalidate()
            Log.i(TAG, "VLC session $id surface layout ${width}x$height")
        }
    }
    private suspend fun detachViews() {
        withContext(Dispatchers.Main.immediate) {
            // The finally block resets this flag even when the detach throws.
            intentionalDetach = true
            Log.i(TAG, "VLC session $id detach begin")
            try {
                // vout.detachViews still runs if player.detachViews throws.
                try { player.detachViews() } finally { vout.detachViews() }
                viewsAttached = false
                surfacesReady.set(false)
                Log.i(TAG, "VLC session $id detach complete")
            } finally {
                intentionalDetach = false
            }
        }
    }
    suspend fun stop() {
        val start = SystemClock.elapsedRealtime()
        // Fails when called on the main thread.
        check(Looper.myLooper() != Looper.getMainLooper())
        Log.i(TAG, "VLC session $id native stop begin")
        player.stop(); Log.i(TAG, "VLC session $id stopped in ${SystemClock.elapsedRealtime() - start} ms")
    }
    /**
     * The closed and generation checks repeat once the mutex is held, so a block queued before
     * close or a generation change is skipped. A null generation skips only the generation check.
     * Errors are logged by class name only.
     */
    fun submit(generation: Int? = null, onError: (() -> Unit)? = null,
        block: suspend MediaPlayer.() -> Unit) {
        if (closed.get()) return
        VlcCommands.scope.launch {
            VlcCommands.mutex.withLock {
                // Because && binds tighter than ||, this reads as closed, or a generation was
                // given and is stale.
                if (closed.get() || generation != null && !isCurrent(generation)) return@launch
                try { player.block() } catch (e: Exception) {
                    Log.e(TAG, "VLC command failed: " + e::class.java.simpleName)
                    VlcCommands.main.post { if (!closed.get() && (generation == null || isCurrent(generation))) onError?.invoke() }
                }
            }
        }
    }
    /**
     * Currency is checked when the post runs, not when it is queued.
     */
    fun postIfCurrent(generation: Int, block: () -> Unit) {
        VlcCommands.main.post { if (isCurrent(generation)) block() }
    }
    fun close(beforeStop: (MediaPlayer.() -> Unit)? = null) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // The compareAndSet makes a second close a no-op.
        if (!closed.compareAndSet(false, true)) return
        // Advancing the generation drops queued submits and posts that carry the old value.
        nextGeneration(); surfaceLostListener = null
        VlcCommands.scope.launch {
            VlcCommands.mutex.withLock {
                val start = SystemClock.elapsedRealtime()
                Log.i(TAG, "VLC session $id cleanup begin")
                player.setEventListener(null)
                // Each teardown step is wrapped so that a failure never skips the later steps or
                // release.
                runCatching { beforeStop?.invoke(player) }
                runCatching { stop() }.onFailure {
                    Log.w(TAG, "VLC stop failed: " + it::class.java.simpleName)
                }
                runCatching { detachViews() }.onFailure {
                    Log.w(TAG, "VLC detach failed: " + it::class.java.simpleName)
                }
                // The callback and the binding are cleared on the main thread, matching the thread
                // rule for the other surface state.
                withContext(Dispatchers.Main.immediate) { vout.removeCallback(surfaceCallback); viewBinding = null }
                runCatching {
                    Log.i(TAG, "VLC session $id native release begin")
                    player.release()
                }.onFailure { Log.e(TAG, "VLC release failed: " + it::class.java.simpleName) }
                    .onSuccess {
                        Log.i(TAG, "VLC session $id released in ${SystemClock.elapsedRealtime() - start} ms")
                    }
            }
        }
    }
    /**
     * nextId is shared by every session in the process, so the first id is 1.
     */
    companion object { private val nextId = AtomicInteger(); private const val TAG = "ISPTV-PLAYER" }
    /**
     * Set by bindViews and cleared by close; without it, ensureViewsAttached returns false.
     */
    private var viewBinding: ViewBinding? = null
    private data class ViewBinding(
        val layout: VLCVideoLayout,
        val subtitles: Boolean,
        val textureView: Boolean,
    )
}
