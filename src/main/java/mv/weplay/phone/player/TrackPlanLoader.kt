package mv.weplay.phone.player

import mv.weplay.tv.net.Api
import mv.weplay.tv.net.TrackPlan
import mv.weplay.tv.net.User

/** Ask the server for the playback plan for this item. */
internal class TrackPlanLoader(
    private val api: Api,
    private val user: User,
    private val itemId: String,
    private val canShow4k: Boolean,
) {

    /**
     * Failures are not caught here and reach the caller.
     */
    suspend fun load(): TrackPlan? =
        api.planPlayback(user.embyUserId, itemId, canShow4k)
}
