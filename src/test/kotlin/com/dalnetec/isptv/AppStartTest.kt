package com.dalnetec.isptv

import org.junit.Assert.assertTrue

/**
 * A start run on TV over [path]: each step with a text its screen must show ("!" before it: must
 * not show), waited for up to 20 s after the step's pause. [next] is the number of steps checked so far.
 */
abstract class PathRun(private val path: List<Pair<String, String>>) : StartRun() {
    protected var next = 0
        private set

    override val args = listOf("tv") + path.drop(1).map { it.first }
    override val pause = 3.0
    override val patience = 20.0

    override fun ready(texts: String) = path[next].second.let { if (it.startsWith("!")) it.drop(1) !in texts else it in texts }

    override fun check(step: String, texts: String) {
        assertTrue("$step: $texts", ready(texts))
        next++
    }
}

/**
 * The app as the start runs it, through MainActivity: splash, the warning for an expired account,
 * login, home (with the tutorial that the earlier manual login left pending), then each route of
 * the graph and back. The TV remote's D-pad closes the update prompt, starts the demo from the
 * login, skips the tutorial, opens and zaps a channel (its banner hides after 5 s) and
 * leaves the grid's search field for a poster.
 */
class AppStartTest : PathRun(
    listOf(
        "start" to "Más tarde", "key:CENTER" to "Iniciar Sesión",
        "type:0=vencido" to "[vencido]", "type:1=vencido1" to "[vencido1]",
        "click:Iniciar Sesión" to "Cuenta expirada", "back" to "Generar Código",
        "key:DOWN" to "Usuario", "key:DOWN" to "Contraseña", "key:DOWN" to "Iniciar Sesión",
        "key:DOWN" to "Generar Código", "key:DOWN" to "DEMO GRATIS", "key:CENTER" to "Skip", "key:CENTER" to "!Skip",
        "key:CENTER" to "Audio", "key:DOWN" to "Noticias 24 Horas", "wait:3" to "!Noticias 24 Horas",
        "back" to "Mi Cuenta",
        "click:Guía TV" to "!Mi Cuenta", "back" to "Mi Cuenta",
        "click:Películas" to "Operación Medianoche", "key:DOWN" to "El Último Viaje", "key:CENTER" to "Director: Ana Ferrer",
        "click:Ver" to "Pistas", "back" to "Director: Ana Ferrer", "back" to "Operación Medianoche", "back" to "Mi Cuenta",
        "click:Series" to "Hermanos de Sangre", "click:Hermanos de Sangre" to "Episodios",
        "click:Episodios" to "TEMPORADAS", "back" to "Episodios", "back" to "Aventuras en la Granja", "back" to "Mi Cuenta",
        "click:Buscar" to "Buscar canales", "back" to "Mi Cuenta",
        "click:Ajustes" to "AJUSTES", "back" to "Mi Cuenta",
        "click:Mi lista" to "MI LISTA", "back" to "Mi Cuenta",
        "click:Deportes" to "DEPORTES", "back" to "Mi Cuenta",
    ),
)
