package com.dalnetec.isptv.ui.player

import androidx.media3.common.Format
import java.util.Locale

/**
 * Etiqueta legible de una pista de audio.
 *
 * Prioridad: idioma del [Format.language] renderizado como nombre propio en español
 * (p. ej. "Español", "Inglés") → su [Format.label] si lo trae → el índice de pista (1,
 * 2, …). Si el código de idioma está vacío o es "und" (no determinado), no se muestra
 * la palabra técnica poco útil y se cae al label o al número de pista.
 */
internal fun audioTrackLabel(format: Format, index: Int, total: Int): String {
    // A null language becomes empty and falls through to the label.
    val code = format.language.orEmpty()
    if (code.isNotBlank() && code != "und") {
        // For example, code "en" renders as "inglés" under es-MX and is capitalized to "Inglés".
        val name = Locale(code).getDisplayLanguage(Locale("es", "MX"))
        return name.replaceFirstChar { it.uppercase() }
    }
    format.label?.takeIf { it.isNotBlank() }?.let { return it }
    // Sin idioma ni label: con exactamente 2 pistas se asume Español/Inglés;
    // con más, una numérica.
    if (total == 2) return if (index == 1) "Español" else "Inglés"
    return "Pista $index"
}
