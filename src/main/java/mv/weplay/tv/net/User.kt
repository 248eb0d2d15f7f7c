package mv.weplay.tv.net

import org.json.JSONObject

/** A user account on a server, with the device it is used from. */
data class User(
    val embyUserId: String,
    val username: String,
    val serverUrl: String,
    val deviceId: String,
) {
    companion object {
        fun from(o: JSONObject) = User(
            embyUserId = o.optString("embyUserId"),
            username = o.optString("username"),
            serverUrl = o.optString("serverUrl").trimEnd('/'),
            deviceId = o.optString("deviceId"),
        )
    }
}
