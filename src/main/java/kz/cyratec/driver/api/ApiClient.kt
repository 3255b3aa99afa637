package kz.cyratec.driver.api

import android.content.Context
import java.util.concurrent.TimeUnit
import kz.cyratec.driver.data.TokenStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Thin synchronous HTTP client on top of OkHttp. All calls block, so they
 * must not run on the main thread.
 */
object ApiClient {

    private const val BASE = "https://fleet.example/api/v1"

    /** The system property trackbox.api points the client at another server. */
    private fun base() = System.getProperty("trackbox.api") ?: BASE

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    class ApiException(val code: Int, val error: String) : Exception("HTTP $code: $error")

    /** Builds and executes a request with optional bearer auth. Returns the
     *  parsed JSON body or throws ApiException on any non-2xx response. */
    private fun call(
        ctx: Context,
        method: String,
        path: String,
        body: String? = null,
        auth: Boolean = true,
    ): JSONObject {
        val url = base() + path
        val req = Request.Builder().url(url)
        if (auth) {
            // A missing token fails before any network request and is reported as a 401 with
            // "no_token".
            val tok = TokenStore.token(ctx) ?: throw ApiException(401, "no_token")
            req.header("Authorization", "Bearer $tok")
        }
        // Only GET and POST are set here. A POST with no body sends "{}".
        when (method) {
            "GET" -> req.get()
            "POST" -> req.post((body ?: "{}").toRequestBody(JSON_TYPE))
        }
        // use closes the response even when an ApiException is thrown.
        client.newCall(req.build()).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // An empty, non-object or unparsable body becomes an empty object. Errors then fall
            // back to "http_<code>", e.g. "http_502".
            val j = try { if (text.startsWith("{")) JSONObject(text) else JSONObject() } catch (_: Exception) { JSONObject() }
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, j.optString("error", "http_${resp.code}"))
            }
            return j
        }
    }

    /** POST /auth/driver with the supplied phone + code + consent. */
    fun authDriver(ctx: Context, phone: String, code: String, consent: Boolean): AuthData {
        val body = JSONObject()
            .put("phone", phone)
            .put("code", code)
            .put("consent", consent)
            .toString()
        // No auth here, because this call is what issues the access token.
        val j = call(ctx, "POST", "/auth/driver", body, auth = false)
        val d = j.optJSONObject("driver")
        val t = j.optJSONObject("active_trip")
        return AuthData(
            token = j.getString("access_token"),
            driverName = d?.optString("full_name"),
            plate = d?.optString("vehicle_plate"),
            activeTrip = t?.let { Trip.from(it) },
        )
    }

    /** GET /driver/trip — null when no active trip. */
    fun currentTrip(ctx: Context): Trip? {
        val j = call(ctx, "GET", "/driver/trip")
        val t = j.optJSONObject("trip") ?: return null
        return Trip.from(t)
    }

    fun startTrip(ctx: Context, tripId: Int): Trip {
        val j = call(ctx, "POST", "/trips/$tripId/start")
        // Throws JSONException if the response has no "trip" object.
        return Trip.from(j.getJSONObject("trip"))
    }

    fun finishTrip(ctx: Context, tripId: Int): Trip {
        val j = call(ctx, "POST", "/trips/$tripId/finish")
        return Trip.from(j.getJSONObject("trip"))
    }

    /**
     * POST /positions with an array of points.
     *
     * Returns the number of points the server accepted.
     */
    fun postPositions(ctx: Context, points: JSONArray): Int {
        val url = base() + "/positions"
        val req = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer ${TokenStore.token(ctx) ?: throw ApiException(401, "no_token")}")
            .post(points.toString().toRequestBody(JSON_TYPE))
            .build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val j = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            if (!resp.isSuccessful) {
                throw ApiException(resp.code, j.optString("error", "http_${resp.code}"))
            }
            // A success body without "accepted" counts as zero accepted points.
            return j.optInt("accepted", 0)
        }
    }
}
