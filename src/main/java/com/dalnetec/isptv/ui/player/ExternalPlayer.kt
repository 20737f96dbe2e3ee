package com.dalnetec.isptv.ui.player

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Lanza un reproductor externo con la URL de la pista.
 *
 * Usa VLC de forma fija. Si VLC no está instalado, abre cualquier app de video;
 * si tampoco hay app, muestra un aviso para instalar VLC o desactivar la opción en Ajustes.
 */
object ExternalPlayer {

    /** Paquete de VLC. */
    private const val VLC_PACKAGE = "org.videolan.vlc"

    /** Devuelve true si hubo app de video que abrió la pista. */
    fun launch(context: Context, url: String, title: String): Boolean {
        val uri = Uri.parse(url)
        val mime = "video/*"

        // 1) Intento fijo con VLC.
        val vlcIntent = Intent(Intent.ACTION_VIEW).apply {
            setPackage(VLC_PACKAGE)
            setDataAndType(uri, mime)
            putExtra("title", title)
            // NEW_TASK allows starting from a non-Activity context, such as the application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            // startActivity throws ActivityNotFoundException when no installed app matches; that
            // drives the fallback.
            context.startActivity(vlcIntent); return true
        } catch (e: ActivityNotFoundException) { /* VLC no instalado → siguiente */ }

        // 2) Si VLC no está: intent genérico de Android.
        val chooserIntent = Intent(Intent.ACTION_VIEW).apply {
            // No package is set, so Android resolves any video handler and may show a chooser.
            setDataAndType(uri, mime)
            putExtra("title", title)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(chooserIntent); true
        } catch (e: ActivityNotFoundException) {
            Toast
                .makeText(
                    context,
                    "Instala VLC o desactiva el reproductor externo en Ajustes",
                    Toast.LENGTH_LONG,
                ).show()
            // False means nothing opened; the toast has already told the user.
            false
        }
    }
}
