package mv.weplay.tv.net

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

class Api {

    /**
     * Any failure gives an empty list. Blank names and "Adult", in any case, are dropped.
     */
    suspend fun genres(userId: String, type: String, parentId: String?): List<String> = try {
        val json = getObject(
            "/api/emby/Genres?UserId=${enc(userId)}&Recursive=true&IncludeItemTypes=${enc(type)}" +
                "&SortBy=SortName&Limit=40${parentParam(parentId)}",
        )
        (json.optJSONArray("Items") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("Name") }
                .filter { it.isNotBlank() && !it.equals("Adult", true) }
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Runs the Emby and Cloud search lanes in parallel and merges them into one deduped,
     * title-pruned list: Emby results first, Cloud-only titles appended.
     */
    suspend fun search(
        userId: String,
        term: String,
        includeTypes: String,
        parentId: String? = null,
    ): List<Item> = coroutineScope {
        val full = AppSettings.appMode(AppContext.ctx) == AppSettings.MODE_FULL
        // Encoded once and reused in all three Cloud URLs.
        val enc = enc(term)
        // Only the first listed type feeds searchMovies, so "Movie,Series" becomes "Movie".
        // topRated still gets the full list.
        val contentType = includeTypes.substringBefore(',')
        val q = async { searchMovies(userId, term, contentType, parentId) }
        val topRated = async { topRated(userId, includeTypes, parentId) }
        // Cloud lanes only exist for the whole catalog. Category rows are Emby-only.
        val clQ = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/search?q=$enc&mediaType=movie&limit=12")
                .filter { !it.embyCovered }
        } else null
        val clPop = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/popular?mediaType=movie&limit=14")
                .filter { !it.embyCovered }
        } else null
        val clSeries = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/search?q=$enc&mediaType=tv&limit=12")
                .filter { !it.embyCovered }
        } else null
        // This lane has no mediaType, and its embyCovered and title filters run only after await.
        val clTerms = if (full && parentId == null) async {
            getItems("/api/cloud/catalog/search?q=$enc&limit=4")
        } else null
        // Inside coroutineScope, a failing lane cancels its siblings and the whole search throws
        // instead of returning partial results.
        val movies = q.await()
        val top = topRated.await()
        val clMovies = clQ?.await() ?: emptyList()
        val clPopular = clPop?.await() ?: emptyList()
        val clSeriesItems = clSeries?.await() ?: emptyList()
        // Cloud-term matches that Emby didn't surface, for the query.
        val clByTerm = (clTerms?.await() ?: emptyList())
            .filter { !it.embyCovered }
            .filter { it.title?.contains(term, ignoreCase = true) == true }
        // Emby results go in first, so when a Cloud item shares the same refKey and mediaType, the
        // Emby copy is kept and the Cloud one is dropped.
        val have = HashSet<String>()
        val merged = mutableListOf<Item>()
        (movies + top).forEach { if (have.add(it.refKey + "#" + it.mediaType)) merged.add(it) }
        (clSeriesItems + clMovies + clPopular + clByTerm).forEach { if (have.add(it.refKey + "#" + it.mediaType)) merged.add(it) }
        val needle = term.trim()
        // A one-character term would match almost every title, so it skips pruning. Longer terms
        // also prune top-rated and popular entries whose titles lack the term.
        val pruned = if (needle.length <= 1) merged
        else merged.filter { it.title?.contains(needle, ignoreCase = true) == true }
        // Never surface an item the signed-in kid profile can't watch.
        if (kidList(parentId)) kidSafe(userId, pruned, ownRatingsFetched = true) else pruned
    }

    suspend fun popular(userId: String, includeTypes: String, parentId: String? = null): List<Item> {
        val kid = kidList(parentId)
        val items = getItems(
            "/api/emby/Users/${enc(userId)}/Items?Recursive=true&IncludeItemTypes=${enc(includeTypes)}" +
                "&SortBy=CommunityRating,SortName&SortOrder=Descending&MinCommunityRating=6&Limit=24" +
                "&Fields=PrimaryImageAspectRatio,ProductionYear,Overview,SeriesInfo,ParentBackdropImageTags,OfficialRating,ChildCount" +
                "&ImageTypeLimit=1&EnableImageTypes=Primary" +
                parentParam(parentId) + kidRatedParam(kid, includeTypes),
        )
        // The request asks for OfficialRating in Fields, and it is passed with ownRatingsFetched =
        // true.
        return if (kid) kidSafe(userId, items, ownRatingsFetched = true) else items
    }

    suspend fun myList(): List<Item> {
        val json = getObject("/api/mylist")
        val items = Item.listFrom(json.optJSONArray("items"))
        return if (kidProfile) KidRatings.keep(items) else items
    }

    /**
     * Any failure gives an empty set, and blank ids are skipped.
     */
    suspend fun myListIds(): Set<String> = try {
        val arr = getObject("/api/mylist/ids").optJSONArray("ids") ?: JSONArray()
        buildSet {
            for (i in 0 until arr.length()) {
                arr.optString(i).takeIf { it.isNotBlank() }?.let { add(it) }
            }
        }
    } catch (_: Throwable) { emptySet() }

    suspend fun addToMyList(tmdbId: String, mediaType: String) {
        call("POST", "/api/mylist", JSONObject().put("tmdbId", tmdbId).put("mediaType", mediaType))
    }

    suspend fun removeFromMyList(tmdbId: String) {
        call("DELETE", "/api/mylist/${enc(tmdbId)}")
    }

    suspend fun setPlayed(userId: String, itemId: String, played: Boolean) {
        call(if (played) "POST" else "DELETE", "/api/emby/Users/${enc(userId)}/PlayedItems/${enc(itemId)}")
    }

    /**
     * Any failure gives an empty list, and non-object cast entries are skipped.
     */
    suspend fun credits(mediaType: String, tmdbId: String): List<CastMember> = try {
        val json = getObject("/api/catalog/credits?mediaType=${enc(mediaType)}&tmdbId=${enc(tmdbId)}")
        (json.optJSONArray("cast") ?: JSONArray()).let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { CastMember.from(it) } }
        }
    } catch (_: Throwable) { emptyList() }

    /** An actor's page: header info plus the titles they appear in. */
    suspend fun person(personId: Int): PersonPage {
        val json = getObject("/api/catalog/person/$personId")
        // getJSONObject throws if "person" is missing, and person() has no catch, so callers see
        // the failure.
        val person = json.getJSONObject("person")
        val name = person.optString("name")
        val profileUrl = person.optString("profileUrl").takeIf { it.isNotBlank() }
        val knownFor = person.optString("knownFor").takeIf { it.isNotBlank() }
        val biography = person.optString("biography").takeIf { it.isNotBlank() }
        val items = Item.listFrom(json.optJSONArray("items"))
        return PersonPage(name, profileUrl, knownFor, biography, if (kidProfile) KidRatings.keep(items) else items)
    }
}
