package mv.weplay.phone.player

import org.json.JSONObject

import mv.weplay.tv.net.Api

/** Send Emby the stopped report, then, when transcoding, ask the server
 *  to stop encoding for this session. */
internal class StoppedReport(
    private val api: Api,
    private val stopped: JSONObject?,
    private val transcoding: Boolean,
    private val deviceId: String,
    private val sessionId: String,
) {

    suspend fun run() {
        // stopped must be non-null before run is called; a null throws here and skips the encoding
        // stop.
        api.report("Sessions/Playing/Stopped", stopped!!)
        if (transcoding) api.stopEncoding(deviceId, sessionId)
    }
}
