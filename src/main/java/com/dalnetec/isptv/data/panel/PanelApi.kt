package com.dalnetec.isptv.data.panel

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Retrofit interface for the panel endpoints. All calls are GET requests.
 */
interface PanelApi {

    /** Fetches the branding config for the given API key and platform. */
    @GET("api.php")
    suspend fun appDetails(
        @Query("api_key") apiKey: String,
        @Query("platform") platform: String = "androidtv",
    ): BrandingConfig

    /** Registers a device ID and model with username/password. */
    @GET("register_device.php")
    suspend fun registerDevice(
        @Query("api_key") apiKey: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("mac") deviceId: String,
        @Query("model") model: String,
    ): RegisterResponse

    /** Requests the device activation code. */
    @GET("get_code.php")
    suspend fun getCode(
        @Query("api_key") apiKey: String,
        @Query("mac") deviceId: String,
        @Query("model") model: String,
    ): CodeResponse

    /** Fetches the status for an activation code. */
    @GET("device_status.php")
    suspend fun deviceStatus(
        @Query("api_key") apiKey: String,
        @Query("code") activationCode: String,
    ): StatusResponse

    /** Checks a code against the panel. */
    @GET("checking.php")
    suspend fun checkCode(
        @Query("api_key") apiKey: String,
        @Query("code") code: String,
    ): CheckCodeResponse

    /** Logs out the given activation code. */
    @GET("api.php?action=logout")
    suspend fun logout(
        @Query("api_key") apiKey: String,
        @Query("code") activationCode: String,
    ): StatusResponse

    /** App-level config. */
    @GET("android_api.php?action=app_config")
    suspend fun androidConfig(
        @Query("api_key") apiKey: String,
    ): AndroidConfig

    /**
     * Scores feed. Takes no parameters.
     */
    @GET("sports_scraper/sports_scraper.php?action=config")
    suspend fun sportsConfigEspn(): SportsConfig

    /**
     * Scores feed (panel fallback). Requires a `cliente`; defaults to
     * "admin".
     */
    @GET("api.php?action=sports")
    suspend fun sportsConfigFallback(
        @Query("cliente") cliente: String = "admin",
    ): SportsConfig

    /** Demo / trial activation. */
    @GET("demo_check.php")
    suspend fun demoCheck(
        @Query("api_key") apiKey: String,
        @Query("mac") deviceId: String,
        @Query("action") action: String = "activate",
    ): DemoResponse
}
