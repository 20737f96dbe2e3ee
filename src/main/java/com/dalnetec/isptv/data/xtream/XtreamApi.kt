/*
 * Declares the Xtream-codes endpoints as suspending Retrofit calls, all against player_api.php
 * with the account's username and password as query parameters. The request kind is set by an
 * action value, either fixed in the path's query string or passed in by the caller.
 */
package com.dalnetec.isptv.data.xtream

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Xtream-codes player API.
 */
interface XtreamApi {

    /**
     * Sends only the credentials, with no action, and the reply is read as a login response.
     */
    @GET("player_api.php")
    suspend fun login(
        @Query("username") user: String,
        @Query("password") pass: String,
    ): XtreamLoginResponse

    /** channels/movies/series; [categoryId] is optional. */
    @GET("player_api.php")
    suspend fun streams(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
        @Query("category_id") categoryId: String? = null,
    ): List<XtreamStream>

    @GET("player_api.php?action=get_series_info")
    suspend fun seriesInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("series_id") seriesId: String,
    ): XtreamSeriesInfo

    @GET("player_api.php?action=get_vod_info")
    suspend fun vodInfo(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("vod_id") vodId: String,
    ): XtreamVodInfo

    /** Next EPG programmes for a stream. */
    @GET("player_api.php?action=get_short_epg")
    suspend fun shortEpg(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("stream_id") streamId: String,
        @Query("limit") limit: Int = 4,
    ): XtreamEpgResponse

    @GET("player_api.php")
    suspend fun categories(
        @Query("username") user: String,
        @Query("password") pass: String,
        @Query("action") action: String,
    ): List<XtreamCategory>
}
