package com.dalnetec.isptv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.dalnetec.isptv.player.giveSurfaces
import com.dalnetec.isptv.player.installShadowDecoders
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputEvent
import stubs.StubServer

/**
 * Starts the app as a user would: the stand-in server on stubs/data.json, then MainActivity under
 * Robolectric. Arguments: `tv` or `mobile`, then user actions, each followed by a PNG under
 * target/start/ and the screen's visible text: `click:TEXT` (text or content description),
 * `type:N=VALUE` (N-th text field), `key:UP|DOWN|LEFT|RIGHT|CENTER|BACK|MENU` (a remote's D-pad),
 * `back`, `wait:SECONDS`. It does the host's part: the clocks follow real time, Compose's coroutines
 * run on the main thread, a TV's window is out of touch mode with a D-pad remote, players get the
 * device's decoder and a surface, and each activity intent for another app is printed.
 */
fun main(args: Array<String>) {
    // The run happens in Robolectric's class loader, so the arguments travel as a system property.
    System.setProperty("start.args", args.joinToString("\n"))
    val result = JUnitCore.runClasses(StartRun::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
open class StartRun {
    open val args = System.getProperty("start.args", "tv").split("\n")
    open val pause = 4.0

    /** Called with each step's visible text; the app's own test checks it. */
    open fun check(step: String, texts: String) {}

    /** Whether the step's screen shows what its check expects; the start waits for it up to [patience] s. */
    open fun ready(texts: String) = true
    open val patience = 0.0

    // Compose's coroutines (LaunchedEffect, produceState) resume on the main thread as its clock moves,
    // as on a device. The v1 rule resumed them on the thread that woke them (a network answer's), so a
    // dialog composed at that moment could miss the state they set and keep its first values.
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        // The clocks move with real time below, so endless animations don't keep Compose busy.
        rule.mainClock.autoAdvance = false
        val tv = args.firstOrNull() != "mobile"
        RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television" else "w411dp-h891dp-port")
        if (tv) {
            shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
            // A TV's window starts out of touch mode.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        }
        installShadowDecoders()
        val server = StubServer(File("stubs/data.json")).apply { start() }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val steps = listOf("start") + args.drop(1).filter { it != "tv" && it != "mobile" }
                steps.forEachIndexed { i, step ->
                    scenario.onActivity { act(it, step) }
                    settle(if (step.startsWith("wait:")) step.substringAfter(':').toDouble() else pause)
                    // A busy machine is slower: the step's screen may come later.
                    val until = System.currentTimeMillis() + (patience * 1000).toLong()
                    while (!ready(texts()) && System.currentTimeMillis() < until) settle(0.25)
                    scenario.onActivity { show(it, i, step) }
                }
            }
        } finally {
            server.stop()
        }
    }

    private fun act(activity: MainActivity, step: String) {
        val arg = step.substringAfter(':')
        when (step.substringBefore(':')) {
            "click" -> {
                // As a finger: only in the windows it reaches, the focused one (an open dialog) and those above it.
                val views = windows().let { w -> w.drop(w.indexOfFirst { it.first == focusedWindow() }) }.flatMap { views(it.first) }
                val compose = views.filterIsInstance<RootForTest>().firstNotNullOfOrNull { root ->
                    root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true).firstOrNull { node ->
                        SemanticsActions.OnClick in node.config &&
                            (texts(node) + node.config.getOrElse(SemanticsProperties.ContentDescription) { emptyList() }).any { arg in it }
                    }?.let { root to it.boundsInRoot.center }
                }
                if (compose != null) tap(compose.first as View, compose.second.x, compose.second.y)
                else views.firstOrNull {
                    it is TextView && it.text.contains(arg) || it.contentDescription?.contains(arg) == true
                }?.performClick() ?: println("   no element shows \"$arg\"")
            }
            "type" -> {
                val n = arg.substringBefore('=').toInt()
                val value = arg.substringAfter('=')
                val compose = rule.onAllNodes(hasSetTextAction())
                val count = compose.fetchSemanticsNodes().size
                if (n < count) compose[n].performTextReplacement(value)
                else allViews().filterIsInstance<EditText>()[n - count].setText(value)
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + if (arg == "CENTER") "DPAD_CENTER" else if (arg in listOf("UP", "DOWN", "LEFT", "RIGHT")) "DPAD_$arg" else arg)
                // As a remote's key: to the focused window's view root, from the D-pad device.
                val root = focusedWindow()
                val remote = InputDevice.Builder().setId(REMOTE).setName("remote").setSources(InputDevice.SOURCE_DPAD).build()
                val down = SystemClock.uptimeMillis()
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.viewRootImpl.dispatchInputEvent(
                    KeyEvent(down, SystemClock.uptimeMillis(), action, code, 0, 0, REMOTE, 0, 0, InputDevice.SOURCE_DPAD)
                        .also { Shadow.extract<ShadowInputEvent>(it).setDevice(remote) },
                )
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    /** Real time, the main looper's clock and Compose's clock when the first step settled. */
    private var start: Triple<Long, Long, Long>? = null

    /**
     * Lets the app's network and main-thread work run for about [seconds], keeping the main
     * looper's clock (Handler and viewModelScope delays) and Compose's clock (effects and
     * animations) up with real time, and gives new players a surface.
     */
    private fun settle(seconds: Double) {
        val end = System.currentTimeMillis() + (seconds * 1000).toLong()
        val (real, looper, compose) = start
            ?: Triple(System.currentTimeMillis(), SystemClock.uptimeMillis(), rule.mainClock.currentTime).also { start = it }
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            val now = System.currentTimeMillis() - real
            // Caught up rather than moved by a step: clicks move Compose's clock, and Robolectric
            // moves the looper's by a frame's delay at each frame, so neither runs ahead.
            rule.mainClock.advanceTimeBy(maxOf(0, now - (rule.mainClock.currentTime - compose)))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, now - (SystemClock.uptimeMillis() - looper))))
            rule.waitForIdle()
            windows().forEach { giveSurfaces(it.first) }
            // As the window manager does: a dialog over the activity takes the window focus.
            val top = focusedWindow()
            windows().forEach { (root, _) -> if (root.hasWindowFocus() != (root == top)) root.viewRootImpl.windowFocusChanged(root == top) }
        }
    }

    /** The app's windows, bottom first: the activity's, then its dialogs and popups. */
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.map { it to it.layoutParams as WindowManager.LayoutParams }
    }

    /** The window that has the focus, so the keys: the top one that takes focus. */
    private fun focusedWindow() = windows().last { it.second.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }.first

    private fun allViews() = windows().flatMap { views(it.first) }

    /** A finger's tap at ([x], [y]) in [view]. */
    private fun tap(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
                .apply { source = InputDevice.SOURCE_TOUCHSCREEN }.also { view.dispatchTouchEvent(it) }.recycle()
        }
    }

    /**
     * The text of every window the PNG draws, bottom first, of what is shown: Compose's nodes and
     * the text views (`[…]`: a text field).
     */
    private fun texts() = allViews().filter { it.isShown }.flatMap { view ->
        when (view) {
            is RootForTest -> generateSequence(listOf(view.semanticsOwner.unmergedRootSemanticsNode)) { level ->
                level.flatMap { it.children }.ifEmpty { null }
            }.flatten().flatMap { texts(it) }.toList()
            is EditText -> listOf("[${view.text}]")
            is TextView -> listOf(view.text.toString())
            else -> emptyList()
        }
    }.filter { it.isNotBlank() }.joinToString(" | ")

    private fun texts(node: SemanticsNode) = (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })

    private fun show(activity: MainActivity, index: Int, step: String) {
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for ((root, params) in windows()) {
            if (params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb(params.dimAmount, 0f, 0f, 0f))
            // Placed as the window manager places it: by its gravity and offset on the screen.
            val at = Rect().also { Gravity.apply(params.gravity, root.width, root.height, Rect(0, 0, screen.width, screen.height), params.x, params.y, it) }
            canvas.save()
            canvas.translate(at.left.toFloat(), at.top.toFloat())
            root.draw(canvas)
            canvas.restore()
        }
        val file = File("target/start/%02d.png".format(index)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $index $step -> $file")
        println(texts().also { check(step, it) })
        // Activities the app started for another app, as the device would open them.
        val app = activity.application
        generateSequence { shadowOf(app).nextStartedActivity }
            .filter { it.resolveActivity(app.packageManager)?.packageName != app.packageName }
            .forEach { println("-> intent " + listOfNotNull(it.action, it.data, it.`package`, it.type).joinToString(" ")) }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}

/** The D-pad remote's input device id. */
private const val REMOTE = 1
