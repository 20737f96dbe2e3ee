package com.dalnetec.isptv.data.panel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization accepts a payload that omits any key and
 * fills in the value declared here. Only androidTvAppearance and loginCustom are nullable and
 * start as null. Serialized key names come from the property names, apart from logoMenu and
 * logoLogin, which map to "LogoMenu" and "LogoLogin". Renaming any other property therefore
 * changes its JSON key, and existing payloads would silently fall back to the default. Image,
 * video and category fields default to empty strings, and logo sizes default to 0.
 */
@Serializable
data class BrandingConfig(
    // Apariencia global.
    val androidTvAppearance: AppAppearance? = null,

    // Modo del login: "contlogin1" por defecto.
    val loginMode: String = "contlogin1",

    // Modo demo.
    val demoEnabled: Boolean = false,
    val demoDuration: Int = 30,

    val dynamicBg: Boolean = true,
    val bgStatic: String = "",
    // Imágenes del fondo dinámico del login.
    val loginBgImages: List<String> = emptyList(),
    // Flag del fondo dinámico de Home.
    val dynamicBgHome: Boolean = true,
    // Fondos estáticos por pantalla.
    val bgStaticHome: String = "",
    // Fondo del reproductor.
    val playerBg: String = "",

    // Posición del logo del menú.
    val logoMenuPosition: String = "left",

    // Tamaños de logo por pantalla.
    val loginLogoW: Int = 0,
    val loginLogoH: Int = 0,
    val contentLogoW: Int = 0,
    val contentLogoH: Int = 0,
    val homeLogoW: Int = 0,
    val homeLogoH: Int = 0,

    // Colores.
    val sidebarBgColor: String = "#10141B",
    val sidebarBgOpacity: Int = 88,
    val sidebarTextColor: String = "#8A93A5",
    val tvTextColor: String = "#FFFFFF",
    val tvFocusColor: String = "#E9EDF2",
    val tvFocusTextColor: String = "#000000",
    val tvHeaderColor: String = "#00A8E1",
    val contentTextColor: String = "#CCCCCC",
    // Tamaño del logo de la cuenta.
    val accountLogoW: Int = 0,
    val accountLogoH: Int = 0,

    // Deportes: colores y tamaño del logo.
    val sportsTitleColor: String = "#FFFFFF",
    val sportsFocusColor: String = "#E9EDF2",
    val sportsLogoW: Int = 0,
    val sportsLogoH: Int = 0,

    // Toggles de secciones.
    val moviesEnabled: Boolean = true,
    val seriesEnabled: Boolean = true,
    val sportsEnabled: Boolean = true,
    // Botón SALIR.
    val logoutEnabled: Boolean = true,

    // Contenido de la Home: categoría en vivo y canales destacados.
    val homeLiveCategory: String = "",
    val homeTopChannels: List<String> = emptyList(),

    // Formulario del login y multimedia (intro, tutorial, sin conexión).
    val loginPosition: String = "right",
    val loginCoverEnabled: Boolean = true,
    val introEnabled: Boolean = false,
    val introVideo: String = "",
    val tutorialEnabled: Boolean = true,
    val tutorialVideo: String = "",
    val offlineImage: String = "",
    val offlineVideo: String = "",

    // Modo del login personalizado y colores de focus del menú y del sidebar.
    val loginCustomMode: String = "default",
    val menuFocusColor: String = "#222A38",
    val menuFocusTextColor: String = "#FFFFFF",
    val sidebarFocusColor: String = "#E9EDF2",
    val sidebarFocusTextColor: String = "#FFFFFF",

    val loginCustom: LoginCustom? = null,

    val logo: String = "",
    val fondo: String = "",
    // Claves JSON con mayúscula inicial.
    @SerialName("LogoMenu") val logoMenu: String = "",
    @SerialName("LogoLogin") val logoLogin: String = "",
    val servidores: List<Servidor> = emptyList()
)
