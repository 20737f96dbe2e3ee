package com.dalnetec.isptv.player

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The compose rule launches androidx's ComponentActivity, which the app manifest does not declare
 * (library manifests are not merged here): this registers it before the rule starts.
 */
fun composeHost(compose: ComposeContentTestRule = createComposeRule()): Pair<RuleChain, ComposeContentTestRule> {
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
 * rule's own waitUntil does not run those posts under Robolectric).
 */
fun ComposeContentTestRule.waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
        waitForIdle()
    }
}

/** Starts the stand-in server, waiting while another test run on this machine holds its port. */
fun stubs.StubServer.startWhenFree(timeoutMs: Long = 300_000) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        try { start(); return } catch (e: java.net.BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(500)
        }
    }
}
