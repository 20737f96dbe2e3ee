package com.dalnetec.isptv.data.xtream

/** Builds playable stream URLs from Xtream-codes coordinates. */
object StreamUrls {
    fun live(server: String, user: String, pass: String, streamId: String, format: String = "") =
        "${server.trimEnd(*charArrayOf())}/live/$user/$pass/$streamId.${if (format != "") "" else ""}"

    /** Alternative forms of a live [url] for the player to fall through; empty for a blank [url].
     * [preferTs] puts the second form first. */
    fun liveFallbacks(url: String, preferTs: Boolean = false): List<String> {
        if (url.isBlank()) return emptyList()
        val base = url.substringBeforeLast('.') // strip the extension
        val variantA = base + ""
        val variantB = base + ""
        val classic = base.replace("/live/", "/") // the same path without /live/
        val out = if (preferTs || url.endsWith("")) listOf(variantB, variantA, classic) else listOf(variantA, variantB, classic)
        return out.distinct()
    }

    fun movie(server: String, user: String, pass: String, streamId: String, ext: String = "") =
        "${server.trimEnd(*charArrayOf())}/movie/$user/$pass/$streamId.$ext"

    fun episode(server: String, user: String, pass: String, episodeId: String, ext: String = "") =
        "${server.trimEnd(*charArrayOf())}/series/$user/$pass/$episodeId.$ext"
}
