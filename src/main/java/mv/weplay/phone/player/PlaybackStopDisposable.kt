/*
 * Reports the end of an online playback when the player's effect is disposed. dispose builds the
 * stop body with the item, play session, media source and position ticks, and copies the HLS flag,
 * session id and device id. It releases exo and then hands the copies to reportStop in AppScope.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.launch
import mv.weplay.tv.AppScope
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.PlaybackSource
import mv.weplay.tv.net.User
import org.json.JSONObject

internal class PlaybackStopDisposable(val itemId: String, val resolved: PlaybackSource, val user: User, val exo: ExoPlayer, val streamStarted: MutableState<Boolean>, val nextStartTicks: MutableState<Long>, val api: Api) : DisposableEffectResult {
    override fun dispose() {
        // The body, including the position read from exo, is built before exo.release() below.
        val stopBody = JSONObject()
            .put("ItemId", itemId)
            .put("PlaySessionId", resolved.playSessionId)
            .put("MediaSourceId", resolved.mediaSourceId)
            .put("PositionTicks", positionTicks(exo, streamStarted, nextStartTicks))
        val hls = resolved.isHls
        val playSessionId = resolved.playSessionId
        val deviceId = user.deviceId
        // exo is not read after this point; reportStop gets only the captured body and values.
        exo.release()
        // Launched in AppScope, not the effect's scope, so the report runs after disposal. It uses
        // only values copied above.
        AppScope.launch { reportStop(api, stopBody, hls, deviceId, playSessionId) }
    }
}
