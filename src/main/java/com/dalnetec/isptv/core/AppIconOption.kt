package com.dalnetec.isptv.core

/** Una variante de icono/color del launcher, definida por un `<activity-alias>` en el
 * manifest. Solo una se halla habilitada a la vez. */
data class AppIconOption(
    val id: String,          // clave de la variante
    val label: String,       // nombre que ve el usuario
    val alias: String,       // nombre completo del activity-alias
    val iconRes: Int         // recurso del icono
)
