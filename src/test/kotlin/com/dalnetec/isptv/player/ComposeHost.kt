package com.dalnetec.isptv.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.rules.ActivityScenarioRule
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The compose rule launches androidx's ComponentActivity, which the app manifest does not declare
 * (library manifests are not merged here): this registers it before the rule starts.
 */
fun composeHost(): Pair<RuleChain, ComposeRule> {
    val compose = createAndroidComposeRule<ComponentActivity>()
    val register = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                val name = ComponentName(app, ComponentActivity::class.java)
                shadowOf(app.packageManager).apply {
                    addActivityIfNotPresent(name)
                    addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                }
                base.evaluate()
            }
        }
    }
    return RuleChain.outerRule(register).around(compose) to compose
}

/**
 * Waits for [condition], letting the main looper run what other threads post to it (the compose
 * rule's own waitUntil does not run those posts under Robolectric) and moving the compose clock,
 * which drives the effects' delays, along with real time.
 */
fun ComposeContentTestRule.waitFor(timeoutMs: Long = 10_000, clockStepMs: Long = 50, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
        mainClock.advanceTimeBy(clockStepMs)
        waitForIdle()
    }
}

/** Starts the stand-in server, waiting while another test run on this machine holds its port. */
fun stubs.StubServer.startWhenFree() {
    // Counted in tries: Robolectric's clock stands still in test code, so a deadline would never pass.
    repeat(600) { try { start(); return } catch (_: java.net.BindException) { Thread.sleep(500) } }
    start()
}

/** The stand-in server's port: 8089 (another may be given with -Dstub.port when 8089 is busy). */
val stubPort: Int = Integer.getInteger("stub.port", 8089)

fun stubServer() = stubs.StubServer(java.io.File("stubs/data.json"), stubPort)

fun stubUrl(path: String) = "http://127.0.0.1:$stubPort$path"

typealias ComposeRule = AndroidComposeTestRule<ActivityScenarioRule<ComponentActivity>, ComponentActivity>

/**
 * The host's display: gives every ExoPlayer shown in a PlayerView under [root] a surface to render to
 * (the PlayerView's own SurfaceView gets none under Robolectric), once. True when [root] shows one.
 */
fun giveSurfaces(root: View): Boolean {
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    val players = views(root).mapNotNull { (it as? PlayerView)?.player as? ExoPlayer }
    players.filter { surfaced.add(it) }.forEach { it.setVideoSurface(Surface(SurfaceTexture(0))) }
    return players.isNotEmpty()
}

private val surfaced = java.util.Collections.newSetFromMap(java.util.WeakHashMap<ExoPlayer, Boolean>())

fun ComposeRule.giveSurfaces() = giveSurfaces(activity.window.decorView)

/**
 * Ends the activity and waits until the VLC sessions have closed, so no VLC command is left
 * waiting on this test's main looper when the next test starts.
 */
fun ComposeRule.closeAndDrainVlc() {
    activityRule.scenario.moveToState(androidx.lifecycle.Lifecycle.State.DESTROYED)
    var drained = false
    VlcCommands.scope.launch { VlcCommands.mutex.withLock { drained = true } }
    waitFor(20_000) { drained }
}
