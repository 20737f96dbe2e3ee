// Stand-in for the sports events feed (my_sports_url, /sports/events.php).
package stubs

import kotlinx.serialization.json.*

internal fun StubServer.sports(q: Map<String, String>, d: JsonObject): Reply {
    val sp = d["sports"].o
    if (q["api_key"] != sp["api_key"].str) return Reply(401, obj("error" to "Invalid api_key"))
    val events = sp["events"].o.flatMap { (league, list) -> list.a.map { JsonObject(it + ("league_id" to JsonPrimitive(league))) } }
    return when (q["action"]) {
        "live" -> Reply(200, obj("events" to events.filter { it["status"].str == "En vivo" }))
        "events" -> Reply(200, obj("events" to events.filter { it["league_id"].str == q["league"] }))
        else -> Reply(400, obj("error" to "Unknown action"))
    }
}
