package mv.weplay.tv.player

import android.media.MediaCodecList
import android.media.MediaFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Playback profile for TV. Codecs are derived from what the platform media stack can DECODE on this
 * box (MediaCodecList, queried lazily once), so the profile claims nothing we can't decode. No
 * DirectPlay profiles are advertised at all; playback goes through the server's TS/HLS transcoding
 * profile.
 */
object TvDeviceProfile {

    /**
     * Used when build gets no bitrate. It equals the upper clamp of autoCap.
     */
    private const val AUTO_CAP = 20_000_000

    /** Measured-bandwidth cap: 70% of the measured rate, clamped to 1.5–20 Mbps; 8 Mbps when unmeasured. */
    fun autoCap(measuredBps: Long): Int =
        if (measuredBps <= 0L) 8_000_000
        else ((measuredBps / 10) * 7).coerceIn(1_500_000L, AUTO_CAP.toLong()).toInt()

    /**
     * Keys are platform MIME types matched against the lower-cased decoder types. Values are the
     * codec names sent in the profile, in table order.
     */
    private val VIDEO_CODECS = mapOf(
        MediaFormat.MIMETYPE_VIDEO_AVC to "h264",
        MediaFormat.MIMETYPE_VIDEO_HEVC to "hevc",
        MediaFormat.MIMETYPE_VIDEO_VP9 to "vp9",
        MediaFormat.MIMETYPE_VIDEO_AV1 to "av1",
    )
    private val AUDIO_CODECS = mapOf(
        MediaFormat.MIMETYPE_AUDIO_AAC to "aac",
        MediaFormat.MIMETYPE_AUDIO_MPEG to "mp3",
        MediaFormat.MIMETYPE_AUDIO_AC3 to "ac3",
        MediaFormat.MIMETYPE_AUDIO_EAC3 to "eac3",
    )

    /** Lower-cased MIME types the platform has a decoder for, queried once on first use. */
    private val decoders: Set<String> by lazy {
        // Encoders are dropped because only decoding matters here. Types are lower-cased so the
        // match does not depend on how a codec reports its case.
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder }
            .flatMap { it.supportedTypes.map(String::lowercase) }
            .toSet()
    }

    /** "Original" cap: high enough that the server doesn't clamp the stream. */
    const val ORIGINAL_BITRATE_CAP = 100_000_000

    /** Build the profile. [maxBitrate] null = auto; a value (explicit pick or
     *  ORIGINAL_BITRATE_CAP) caps the server's HLS ladder accordingly. */
    fun build(maxBitrate: Int? = null): JSONObject {
        val cap = maxBitrate ?: AUTO_CAP
        // h264 is always advertised and listed first, even if no AVC decoder is found. distinct
        // drops the second copy when one is found.
        val videoCodecs = (listOf("h264") + supported(VIDEO_CODECS)).distinct()
        // Falls back to aac so the audio codec list is never empty.
        val audioCodecs = supported(AUDIO_CODECS).ifEmpty { listOf("aac") }

        // This is the only profile offered: HLS in TS with 3-second segments, up to 6 audio
        // channels and VTT subtitles in the manifest.
        val transcoding = JSONArray().put(
            JSONObject()
                .put("Container", "ts").put("Type", "Video")
                .put("VideoCodec", videoCodecs.joinToString(",")).put("AudioCodec", audioCodecs.joinToString(","))
                .put("Protocol", "hls").put("Context", "Streaming")
                .put("MaxAudioChannels", "6").put("MinSegments", 1).put("SegmentLength", 3)
                .put("BreakOnNonKeyFrames", true)
                .put("ManifestSubtitles", "vtt"),
        )

        val subtitles = JSONArray()
        // Text formats are requested inside the HLS stream.
        listOf("vtt", "srt", "subrip").forEach { f -> subtitles.put(JSONObject().put("Format", f).put("Method", "Hls").put("Protocol", "hls")) }
        listOf("ass", "ssa").forEach { f -> subtitles.put(JSONObject().put("Format", f).put("Method", "External")) }
        // Bitmap formats cannot be sent as text, so they use method Encode.
        listOf("dvdsub", "vobsub", "pgssub", "pgs", "dvbsub").forEach { f -> subtitles.put(JSONObject().put("Format", f).put("Method", "Encode")) }

        // The same cap applies to streaming and static bitrate. The empty arrays add no
        // direct-play, codec, container or response rules.
        return JSONObject()
            .put("MaxStreamingBitrate", cap).put("MaxStaticBitrate", cap)
            .put("DirectPlayProfiles", JSONArray())
            .put("TranscodingProfiles", transcoding)
            .put("SubtitleProfiles", subtitles)
            .put("CodecProfiles", JSONArray())
            .put("ContainerProfiles", JSONArray())
            .put("ResponseProfiles", JSONArray())
    }

    /** Codecs from our known table that the platform has a decoder for. */
    private fun supported(map: Map<String, String>): List<String> {
        // distinct guards against two MIME types mapping to the same name.
        return map.filterKeys { it in decoders }.values.distinct()
    }
}
