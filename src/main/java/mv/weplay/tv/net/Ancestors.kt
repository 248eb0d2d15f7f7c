package mv.weplay.tv.net

import org.json.JSONArray

// Ancestors of an item for the given user, as raw JSON.
internal suspend fun Api.ancestors(id: String, userId: String): JSONArray {
	// A response that is not a JSON array throws JSONException.
	val raw = call("GET", "/api/emby/Items/${Api.enc(id)}/Ancestors?UserId=${Api.enc(userId)}")
	return JSONArray(raw)
}
