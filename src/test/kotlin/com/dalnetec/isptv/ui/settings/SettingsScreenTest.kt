package com.dalnetec.isptv.ui.settings

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.dalnetec.isptv.PathRun
import org.junit.Assert.assertEquals
import org.robolectric.annotation.Config

private val path = listOf(
    "start" to "Más tarde", "click:Más tarde" to "Iniciar Sesión",
    "type:0=demo1" to "[demo1]", "type:1=pass1" to "[pass1]", "click:Iniciar Sesión" to "Mi Cuenta",
    "click:Skip" to "!Skip", "click:Ajustes" to "AJUSTES", "click:Margen de pantalla" to "0 %", "click:+" to "1 %", "click:+" to "2 %",
    "back" to "Mi Cuenta",
    "click:Ajustes" to "AJUSTES", "click:Ocultar categorías de TV" to "Cine", "click:Cine" to "AJUSTES",
    "back" to "!Cine",
    "click:Ajustes" to "AJUSTES", "click:Cerrar sesión" to "¿Deseas cerrar la sesión?", "wait:2" to "Iniciar Sesión",
)

/**
 * The settings screen as the app joins it, through MainActivity on TV: the screen margin insets
 * home, a hidden category leaves home, logout returns to login. Settings outlive a session, so
 * this runs in a sandbox of its own (an instrumented package nothing lives in).
 */
@Config(instrumentedPackages = ["com.dalnetec.isptv.ui.settings.screen"])
class SettingsScreenTest : PathRun(path) {
    private var left = 0f

    override fun check(step: String, texts: String) {
        super.check(step, texts)
        when {
            // The list is lazy: its last setting is composed once scrolled to (the scroll runs when idle).
            next == path.size - 2 -> rule.onAllNodes(hasScrollToIndexAction())[0].fetchSemanticsNode()
                .config[SemanticsActions.ScrollToIndex].action!!(10)
                .also { rule.waitForIdle() }
            // The setting's own button confirms (the list's row of the same name comes first).
            next == path.size - 1 -> rule.onAllNodes(hasText("Cerrar sesión") and hasClickAction()).let {
                it[it.fetchSemanticsNodes().size - 1].performClick()
            }
        }
        // 2 % of the 960dp-wide screen moves home's content 19.2dp to the right.
        if (path[next - 1].second == "Mi Cuenta") {
            val now = rule.onAllNodesWithText("Mi Cuenta")[0].fetchSemanticsNode().boundsInRoot.left
            if (left > 0f) assertEquals(left + 19.2f * rule.density.density, now, 1f)
            left = now
        }
    }
}
