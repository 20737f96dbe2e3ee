package com.dalnetec.isptv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * Starts the app as a user would: the stand-in server on stubs/data.json, then MainActivity under
 * Robolectric. Arguments: `tv` or `mobile`, then user actions, each followed by a PNG under
 * target/start/ and the screen's visible text: `click:TEXT`, `type:N=VALUE` (N-th text field),
 * `key:UP|DOWN|LEFT|RIGHT|CENTER|BACK|MENU`, `back`, `wait:SECONDS`.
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

    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        // The clock moves with real time below, so endless animations don't keep Compose busy.
        rule.mainClock.autoAdvance = false
        val tv = args.firstOrNull() != "mobile"
        RuntimeEnvironment.setQualifiers(if (tv) "w960dp-h540dp-land-television" else "w411dp-h891dp-port")
        if (tv) shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val server = StubServer(File("stubs/data.json")).apply { start() }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val steps = listOf("start") + args.drop(1).filter { it != "tv" && it != "mobile" }
                steps.forEachIndexed { i, step ->
                    scenario.onActivity { act(it, step) }
                    settle(if (step.startsWith("wait:")) step.substringAfter(':').toDouble() else pause)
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
                val nodes = rule.onAllNodes(hasText(arg, substring = true) and hasClickAction())
                if (nodes.fetchSemanticsNodes().isNotEmpty()) nodes[0].performClick()
                else views(activity.window.decorView).first { it is TextView && it.text.contains(arg) }.performClick()
            }
            "type" -> {
                val n = arg.substringBefore('=').toInt()
                val value = arg.substringAfter('=')
                val compose = rule.onAllNodes(hasSetTextAction())
                val count = compose.fetchSemanticsNodes().size
                if (n < count) compose[n].performTextReplacement(value)
                else views(activity.window.decorView).filterIsInstance<EditText>()[n - count].setText(value)
            }
            "key" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + if (arg == "CENTER") "DPAD_CENTER" else if (arg in listOf("UP", "DOWN", "LEFT", "RIGHT")) "DPAD_$arg" else arg)
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
        }
    }

    /** Lets the app's network and main-thread work run for about [seconds]. */
    private fun settle(seconds: Double) {
        repeat((seconds * 20).toInt()) {
            Thread.sleep(50)
            rule.mainClock.advanceTimeBy(50)
            rule.waitForIdle()
        }
    }

    private fun show(activity: MainActivity, index: Int, step: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/%02d.png".format(index)).apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $index $step -> $file")
        val texts = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
        }.flatMap { node ->
            (node.config.getOrNull(SemanticsProperties.Text) ?: emptyList()).map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[${it.text}]" })
        } + views(root).filterIsInstance<TextView>().map { if (it is EditText) "[${it.text}]" else it.text.toString() }
        println(texts.filter { it.isNotBlank() }.joinToString(" | ").also { check(step, it) })
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
}
