package com.dalnetec.isptv

import org.junit.Assert.assertTrue

/**
 * A start run on TV over [path]: each step with a text its screen must show ("!" before it: must
 * not show). [next] is the number of steps checked so far.
 */
abstract class PathRun(private val path: List<Pair<String, String>>) : StartRun() {
    protected var next = 0
        private set

    override val args = listOf("tv") + path.drop(1).map { it.first }
    override val pause = 3.0

    override fun check(step: String, texts: String) {
        val expected = path[next++].second
        if (expected.startsWith("!")) assertTrue("$step: $texts", expected.drop(1) !in texts)
        else assertTrue("$step: $texts", expected in texts)
    }
}

/**
 * The app as the start runs it, through MainActivity: splash, the warning for an expired account,
 * login, home, then each route of the graph and back.
 */
class AppStartTest : PathRun(
    listOf(
        "start" to "Más tarde", "click:Más tarde" to "Iniciar Sesión",
        "type:0=vencido" to "[vencido]", "type:1=vencido1" to "[vencido1]",
        "click:Iniciar Sesión" to "Cuenta expirada", "back" to "Generar Código",
        "type:0=demo1" to "[demo1]", "type:1=pass1" to "[pass1]", "click:Iniciar Sesión" to "Mi Cuenta",
        "click:Canal 5 Noticias" to "Audio", "back" to "Mi Cuenta",
        "click:Guía TV" to "!Mi Cuenta", "back" to "Mi Cuenta",
        "click:Películas" to "Operación Medianoche", "click:El Último Viaje" to "Director: Ana Ferrer",
        "click:Ver" to "Pistas", "back" to "Director: Ana Ferrer", "back" to "Operación Medianoche", "back" to "Mi Cuenta",
        "click:Series" to "Hermanos de Sangre", "click:Hermanos de Sangre" to "Episodios",
        "click:Episodios" to "TEMPORADAS", "back" to "Episodios", "back" to "Aventuras en la Granja", "back" to "Mi Cuenta",
        "click:Buscar" to "Buscar canales", "back" to "Mi Cuenta",
        "click:Ajustes" to "AJUSTES", "back" to "Mi Cuenta",
        "click:Mi lista" to "MI LISTA", "back" to "Mi Cuenta",
        "click:Deportes" to "DEPORTES", "back" to "Mi Cuenta",
    ),
)
