// Stand-in for the panel (api.php, get_code.php, checking.php, register_device.php,
// device_status.php, demo_check.php, android_api.php, sports_scraper/sports_scraper.php).
package stubs

import kotlinx.serialization.json.*
import kotlin.random.Random

private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
private fun randomText(n: Int, chars: String = ALPHABET) = String(CharArray(n) { chars[Random.nextInt(chars.length)] })
private fun status(s: String, vararg more: Pair<String, Any?>) = Reply(200, obj("status" to s, *more))

internal fun StubServer.panel(path: String, q: Map<String, String>, d: JsonObject): Reply {
    val sp = d["sports"].o
    fun sportsConfig(leagues: String) = Reply(200, obj("api_key" to sp["api_key"], "my_sports_url" to sp["my_sports_url"], "leagues" to sp[leagues]))
    val action = q["action"] ?: ""
    if (path == "/sports_scraper/sports_scraper.php" && action == "config") return sportsConfig("scraper_leagues")
    if (path == "/api.php" && action == "sports") return sportsConfig("leagues")
    if (q["api_key"] != d["apiKey"].str) return Reply(401, obj("status" to "error", "error" to "API key inválida", "message" to "API key inválida"))
    val code = q["code"] ?: ""
    val mac = q["mac"] ?: ""
    val t = now()
    val deactivated = d["deactivated"].let { (it as? JsonArray)?.map { e -> e.str } ?: emptyList() }
    fun boundUser(c: String) = d["activations"].o[c]?.str ?: codes[c]?.user
    fun accountNamed(u: String) = (d["accounts"].a + demoAccounts).firstOrNull { it["username"].str == u }
    // One code per device: the same one while it is still valid, a new one after expiry or revocation.
    fun deviceCode(): String {
        val old = deviceCodes[mac]?.let { codes[it] }
        if (old != null && old.code !in revoked && old.code !in deactivated &&
            (boundUser(old.code) != null || t < old.issued + d["codeLifetimeSeconds"].long)) return old.code
        var c: String
        do c = randomText(6) while (c in codes)
        codes[c] = StubServer.Code(c, t); deviceCodes[mac] = c
        return c
    }
    return when (path) {
        "/api.php" -> when (action) {
            "logout" -> { revoked += code; status("success", "message" to "Sesión cerrada") }
            "" -> Reply(200, d["branding"] ?: JsonObject(emptyMap()))
            else -> status("error", "message" to "Acción desconocida")
        }
        "/android_api.php" -> if (action == "app_config") Reply(200, d["appConfig"] ?: JsonObject(emptyMap())) else status("error", "message" to "Acción desconocida")
        "/get_code.php" -> Reply(200, obj("code" to deviceCode()))
        "/checking.php" -> {
            val user = boundUser(code)
            val c = codes[code]
            when {
                code in revoked || code in deactivated -> status("error", "message" to "Código desactivado")
                user != null -> accountNamed(user)?.let { status("success", "name" to it["username"], "passw" to it["password"]) }
                    ?: status("error", "message" to "Cuenta no encontrada")
                c == null -> status("error", "message" to "Código no válido")
                t >= c.issued + d["codeLifetimeSeconds"].long -> status("expired", "message" to "Código expirado")
                else -> status("pending", "message" to "Esperando activación")
            }
        }
        "/register_device.php" -> {
            val acc = account(d, q["username"], q["password"])
                ?: return status("error", "message" to "Usuario o contraseña incorrectos")
            val c = deviceCode()
            codes[c]!!.user = acc["username"].str
            status("success", "code" to c, "message" to "Dispositivo registrado")
        }
        "/device_status.php" ->
            if (code in revoked || code in deactivated) status("deactivated", "message" to "Dispositivo desactivado")
            else status("active", "message" to "")
        "/demo_check.php" -> {
            val demo = d["demo"].o
            val minutes = demo["minutes"].long.toInt()
            when {
                demo["enabled"]?.jsonPrimitive?.booleanOrNull != true -> status("demo_disabled", "message" to "Demo deshabilitado")
                mac in demoUsed -> status("demo_used", "message" to "Este equipo ya usó su demo", "activation_code" to deviceCode())
                action == "check" -> status("demo_available", "message" to "Demo disponible", "duration_minutes" to minutes)
                action == "activate" -> {
                    val acc = obj("username" to "demo" + randomText(5, "0123456789"), "password" to randomText(8),
                        "status" to "Active", "exp_date" to t + minutes * 60L, "max_connections" to 1)
                    demoAccounts += acc; demoUsed += mac
                    status("demo_available", "message" to "Demo activado", "username" to acc["username"], "password" to acc["password"],
                        "activation_code" to deviceCode(), "duration_minutes" to minutes)
                }
                else -> status("error", "message" to "Acción desconocida")
            }
        }
        else -> notFound()
    }
}

/** The account with these credentials (data file accounts plus demo accounts), whatever its status. */
internal fun StubServer.account(d: JsonObject, u: String?, p: String?): JsonObject? =
    (d["accounts"].a + demoAccounts).firstOrNull { it["username"].str == u && it["password"].str == p }

/** Active and not past exp_date (0 or missing = no expiry). */
internal fun JsonObject.usable(): Boolean {
    val exp = this["exp_date"].long
    return this["status"].str == "Active" && (exp == 0L || exp > now())
}
