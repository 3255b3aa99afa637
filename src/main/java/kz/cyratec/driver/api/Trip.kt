/*
 * Builds an immutable trip from a JSON object. from throws JSONException when id, origin,
 * destination or status is missing.
 */
package kz.cyratec.driver.api

import org.json.JSONObject

data class Trip(
    val id: Int,
    val title: String?,
    val origin: String,
    val destination: String,
    val status: String,
) {
    companion object {
        /**
         * The title becomes null when it is absent, empty or the text "null", which optString can
         * return for a JSON null.
         */
        fun from(o: JSONObject): Trip = Trip(
            id = o.getInt("id"),
            title = o.optString("title").takeIf { it.isNotEmpty() && it != "null" },
            origin = o.getString("origin"),
            destination = o.getString("destination"),
            status = o.getString("status"),
        )
    }
}
