/*
 * Route patterns whose braces mark navigation arguments, paired with builders that fill those
 * arguments in the same segment and query order.
 */
package com.dalnetec.isptv.ui.navigation

/** Rutas de navegación. */
object Routes {
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val HOME = "home"
    /** arg `type`. */
    const val GRID = "grid/{type}"
    const val TIMEGRID = "timegrid"
    const val SEARCH = "search"
    const val SETTINGS = "settings"
    const val MYLIST = "mylist"
    const val SPORTS = "sports"
    /** args `type`, `id`, `cat`, `ext`, `series`. */
    const val PLAYER = "player/{type}/{id}?cat={cat}&ext={ext}&series={series}"
    /** args `type`, `id`, `cat`. */
    const val DETAILS = "details/{type}/{id}?cat={cat}"
    /** arg `seriesId`. */
    const val EPISODES = "episodes/{seriesId}"
    /** arg `status`. */
    const val WARNING = "warning/{status}"

    fun details(type: String, id: String, cat: String = "") = "details/$type/$id?cat=$cat"
    fun grid(type: String) = "grid/$type"
    /**
     * With the defaults, player("live", "5") gives "player/live/5?cat=&ext=&series=", so every
     * query key is present even when empty.
     */
    fun player(type: String, id: String, cat: String = "", ext: String = "", series: String = "") =
        "player/$type/$id?cat=$cat&ext=$ext&series=$series"
    /**
     * A two-argument call picks this overload over the one with a default cat, so it gives
     * "details/t/i" with no query part.
     */
    fun details(type: String, id: String) = "details/$type/$id"
}
