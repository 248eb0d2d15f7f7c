package mv.weplay.tv.player

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.SystemClock
import kotlin.math.abs

/**
 * The media session for playback, isolated so its lifecycle and release live in one place.
 * Transport controls from the session are forwarded to the action callbacks. Publishing is
 * throttled: state or speed changes publish immediately, otherwise only after 5s or when the
 * position drifts more than 2s from the prediction.
 */
class PlaybackSession(context: Context, tag: String) {
    private val session = MediaSession(context, tag)
    var playAction: (() -> Unit)? = null
    var pauseAction: (() -> Unit)? = null
    var skipAction: ((forward: Boolean) -> Unit)? = null
    var seekAction: ((Long) -> Unit)? = null

    private var released = false
    /**
     * -1 matches no PlaybackState value, so the first update always publishes.
     */
    private var lastState = -1
    private var lastSpeed = 0f
    private var lastPositionMs = 0L
    private var lastPublishedAt = 0L

    init {
        session.setCallback(object : MediaSession.Callback() {
            override fun onPlay() { playAction?.invoke() }
            override fun onPause() { pauseAction?.invoke() }
            override fun onSeekTo(pos: Long) { seekAction?.invoke(pos) }
            override fun onFastForward() { skipAction?.invoke(true) }
            override fun onRewind() { skipAction?.invoke(false) }
        })
        claimMediaButtons()
        session.isActive = true
    }

    // Ask to receive media buttons and transport controls.
    private fun claimMediaButtons() {
        @Suppress("DEPRECATION")
        session.setFlags(
            MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS,
        )
    }

    /** Publishes the title (when not blank) and duration (when positive). */
    fun setMetadata(title: String?, durationMs: Long) {
        if (released) return
        session.setMetadata(
            MediaMetadata.Builder()
                .apply {
                    if (!title.isNullOrBlank()) putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    if (durationMs > 0) putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                }
                .build(),
        )
    }

    // Maps the player's state onto a session state; waiting to play is reported as buffering.
    fun update(playing: Boolean, wantsToPlay: Boolean, ended: Boolean, positionMs: Long, speed: Float) {
        if (released) return
        val state = when {
            ended -> PlaybackState.STATE_STOPPED
            playing -> PlaybackState.STATE_PLAYING
            wantsToPlay -> PlaybackState.STATE_BUFFERING
            else -> PlaybackState.STATE_PAUSED
        }
        val now = SystemClock.elapsedRealtime()
        // Only a playing state advances the prediction: 10,000 ms published at 1.5x, 4,000 ms ago,
        // predicts 16,000.
        val predicted = if (lastState == PlaybackState.STATE_PLAYING) {
            lastPositionMs + ((now - lastPublishedAt) * lastSpeed).toLong()
        } else lastPositionMs
        // Speed is compared exactly, so any float change publishes at once.
        val changed = state != lastState || speed != lastSpeed
        // A seek of more than 2,000 ms away from the prediction publishes without waiting.
        val drifted = abs(positionMs - predicted) > 2000L
        // Without a change or drift, republish at most every 5s.
        if (!changed && !drifted && now - lastPublishedAt < 5000L) return
        // publish also resets lastPublishedAt, which restarts the 5s window.
        publish(state, positionMs, speed, now)
    }

    /** Report stopped at the given position. */
    fun stopped(positionMs: Long) {
        if (released) return
        // Falls back to 1x when no positive speed has been published yet.
        val speed = if (lastSpeed > 0f) lastSpeed else 1f
        publish(PlaybackState.STATE_STOPPED, positionMs, speed, SystemClock.elapsedRealtime())
    }

    fun release() {
        if (released) return
        // Set first so later calls to setMetadata, update or stopped return without touching the
        // released session.
        released = true
        // Clearing the actions drops the session's references to the caller's lambdas.
        playAction = null
        pauseAction = null
        skipAction = null
        seekAction = null
        session.isActive = false
        session.release()
    }

    private fun publish(state: Int, positionMs: Long, speed: Float, now: Long) {
        // update's throttle and prediction read these; lastSpeed keeps the real speed even when a
        // non-playing state publishes 0.
        lastState = state
        lastSpeed = speed
        lastPositionMs = positionMs
        lastPublishedAt = now
        // Non-playing states publish speed 0 so controllers do not advance the position on their
        // own.
        session.setPlaybackState(
            PlaybackState.Builder()
                .setActions(ACTIONS)
                .setState(state, positionMs, if (state == PlaybackState.STATE_PLAYING) speed else 0f, now)
                .build(),
        )
    }

    private companion object {
        /**
         * The same actions are advertised in every state, including stopped and buffering.
         */
        val ACTIONS =
            PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_FAST_FORWARD or
                PlaybackState.ACTION_REWIND or PlaybackState.ACTION_SEEK_TO
    }
}
