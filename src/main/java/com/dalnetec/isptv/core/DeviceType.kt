package com.dalnetec.isptv.core

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings

/** Tipo de dispositivo en runtime: TV o movil. */
enum class DeviceType { TV, MOBILE }

/** ANDROID_ID del dispositivo, o "unknown" si no esta disponible. */
fun Context.deviceId(): String =
    Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

/** Marca + modelo legible. Prueba primero propiedades OEM con el nombre comercial. */
fun deviceModel(): String {
    // The first non-blank property in this order wins. A failed read gives "", so it is skipped.
    val market = listOf("ro.product.marketname", "ro.product.odm.marketname", "ro.product.vendor.marketname")
        .firstNotNullOfOrNull { k -> systemProp(k).takeIf { it.isNotBlank() } }
    if (!market.isNullOrBlank()) return market

    // Brand is capitalised and omitted when the model already starts with it. For example, "acme"
    // + "X1" gives "Acme X1", but "acme" + "ACME X1" gives "ACME X1".
    val brand = (Build.BRAND ?: "").replaceFirstChar { it.uppercase() }
    val model = Build.MODEL ?: ""
    return (if (brand.isNotBlank() && !model.startsWith(brand, ignoreCase = true)) "$brand $model"
           else model).trim()
}

/** Lee una system property via reflexion sobre `android.os.SystemProperties` (API oculta). */
private fun systemProp(key: String): String = try {
    val c = Class.forName("android.os.SystemProperties")
    // Any reflection failure or non-String result yields "" instead of throwing.
    c.getMethod("get", String::class.java).invoke(null, key) as? String ?: ""
} catch (_: Throwable) { "" }

fun Context.deviceType(): DeviceType {
    // 1) Fuente primaria: el UiModeManager del sistema en modo TV.
    val uiManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    val isBox = uiManager != null && uiManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION

    // 2) Modelo conocido (override por si un build no anuncia la caja).
    val knownTvModels = setOf("OTT_XVIEW_AV1", "HP46A", "INTV_ASIST")
    // Uppercased so the comparison with the uppercase set ignores case.
    val model = (Build.MODEL ?: "").uppercase()
    val device = (Build.DEVICE ?: "").uppercase()
    val knownTvByModel = model in knownTvModels || device in knownTvModels

    // 3) Features de TV como respaldo.
    val pm = packageManager
    val hasTvFeature =
        pm.hasSystemFeature("amazon.hardware.fire_tv") ||
        pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        pm.hasSystemFeature("android.hardware.type.television")

    // Any one signal is enough for TV. MOBILE only when all three are negative.
    return if (isBox || knownTvByModel || hasTvFeature) DeviceType.TV else DeviceType.MOBILE
}
