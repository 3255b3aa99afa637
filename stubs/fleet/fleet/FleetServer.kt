/*
 * Stand-in for the fleet server that ApiClient calls, not the real backend: drivers, trips and
 * received points are kept in memory, seeded from stubs/fleet/seed.json, and served on a free
 * port of 127.0.0.1. start() points the trackbox.api setting at it.
 */
package fleet

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FleetServer(seed: File = File("stubs/fleet/seed.json")) {
    private val drivers = JSONObject(seed.readText()).getJSONArray("drivers").let { a ->
        List(a.length()) { a.getJSONObject(it) }
    }
    private val tokens = HashMap<String, JSONObject>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Each request as "METHOD /path", in the order received. */
    val requests = mutableListOf<String>()

    /** Points received, by trip id. */
    val points = HashMap<Int, MutableList<JSONObject>>()

    fun start(): FleetServer {
        http.createContext("/api/v1/") { ex -> ex.use { answer(it) } }
        http.start()
        System.setProperty("trackbox.api", "http://127.0.0.1:${http.address.port}/api/v1")
        return this
    }

    fun stop() = http.stop(0)

    /** The trip as the server holds it. */
    @Synchronized
    fun trip(id: Int): JSONObject = drivers.flatMap { trips(it) }.first { it.getInt("id") == id }

    private fun trips(driver: JSONObject) = driver.getJSONArray("trips").let { a ->
        List(a.length()) { a.getJSONObject(it) }
    }

    private fun withStatus(driver: JSONObject, status: String) =
        trips(driver).firstOrNull { it.getString("status") == status }

    private fun error(code: Int, error: String) = code to JSONObject().put("error", error)

    @Synchronized
    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/v1")
        requests += "${ex.requestMethod} $path"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, json) = try {
            route(ex.requestMethod, path, body, ex.requestHeaders.getFirst("Authorization"))
        } catch (e: JSONException) {
            error(400, "bad_request")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(method: String, path: String, body: String, auth: String?): Pair<Int, JSONObject> {
        if (method == "POST" && path == "/auth/driver") return login(JSONObject(body))
        val driver = tokens[auth?.removePrefix("Bearer ")] ?: return error(401, "unauthorized")
        val move = Regex("/trips/(\\d+)/(start|finish)").matchEntire(path)
        return when {
            method == "GET" && path == "/driver/trip" ->
                200 to JSONObject().put("trip", withStatus(driver, "active") ?: withStatus(driver, "created") ?: JSONObject.NULL)
            method == "POST" && move != null -> {
                val trip = trips(driver).find { it.getInt("id") == move.groupValues[1].toInt() }
                    ?: return error(404, "not_found")
                val (from, to) = if (move.groupValues[2] == "start") "created" to "active" else "active" to "finished"
                if (trip.getString("status") != from) return error(409, "bad_status")
                200 to JSONObject().put("trip", trip.put("status", to))
            }
            method == "POST" && path == "/positions" -> {
                val trip = withStatus(driver, "active") ?: return error(409, "no_active_trip")
                val arr = JSONArray(body)
                val kept = points.getOrPut(trip.getInt("id")) { mutableListOf() }
                for (i in 0 until arr.length()) kept += arr.getJSONObject(i)
                200 to JSONObject().put("accepted", arr.length())
            }
            else -> error(404, "not_found")
        }
    }

    private fun login(req: JSONObject): Pair<Int, JSONObject> {
        val driver = drivers.find { it.getString("phone") == req.optString("phone") }
        if (driver == null || driver.getString("code") != req.optString("code")) return error(401, "bad_credentials")
        if (!req.optBoolean("consent")) return error(400, "consent_required")
        val token = UUID.randomUUID().toString()
        tokens[token] = driver
        return 200 to JSONObject()
            .put("access_token", token)
            .put("driver", JSONObject()
                .put("full_name", driver.getString("full_name"))
                .put("vehicle_plate", driver.getString("vehicle_plate")))
            .put("active_trip", withStatus(driver, "active") ?: JSONObject.NULL)
    }
}
