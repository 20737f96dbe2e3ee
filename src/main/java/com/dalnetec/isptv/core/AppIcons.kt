/*
 * Switches the launcher icon by enabling the chosen activity-alias from a fixed list and disabling
 * every other one through PackageManager; current reads back which alias is enabled.
 */
package com.dalnetec.isptv.core

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.dalnetec.isptv.R

/** Cambia el icono del launcher apagando/encendiendo los activity-alias. */
object AppIcons {

    /**
     * Order matters: current returns the first enabled alias in this list, and apply falls back to
     * the first entry for an unknown id.
     */
    val options: List<AppIconOption> = listOf(
        AppIconOption("default", "Cian",  "com.dalnetec.isptv.LauncherDefault", R.drawable.ic_launcher),
        AppIconOption("green",   "Verde", "com.dalnetec.isptv.LauncherGreen",   R.drawable.ic_launcher_green),
        AppIconOption("light",   "Claro", "com.dalnetec.isptv.LauncherLight",   R.drawable.ic_launcher_light)
    )

    /** Clave del icono actual segun que alias esta habilitado. */
    fun current(context: Context): String {
        val pm = context.packageManager
        val pkg = context.packageName
        // An alias left in its manifest default state reports COMPONENT_ENABLED_STATE_DEFAULT, not
        // ENABLED, so if none was set explicitly the result is "default".
        return options.firstOrNull { opt ->
            pm.getComponentEnabledSetting(ComponentName(pkg, opt.alias)) ==
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED
        }?.id ?: "default"
    }

    /** Habilita el alias elegido y deshabilita el resto. DONT_KILL_APP evita matar el proceso. */
    fun apply(context: Context, id: String) {
        val pm = context.packageManager
        val pkg = context.packageName
        // An unknown id such as "blue" resolves to the first option, "default".
        val target = options.firstOrNull { it.id == id } ?: options.first()
        // Every alias is written, the target included, so one left enabled by an earlier choice
        // gets switched off.
        for (opt in options) {
            val state = if (opt.id == target.id) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            pm.setComponentEnabledSetting(
                ComponentName(pkg, opt.alias), state, PackageManager.DONT_KILL_APP)
        }
    }
}
