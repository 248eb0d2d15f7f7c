/*
 * Drives the phone player screen under Robolectric against a stub server and checks what that
 * server sees: progress and stopped reports, transcode sessions, subtitle fetches and re-resolves.
 * Each test signs in first. Then play() sets the quality cap and composes PlayerScreen behind the
 * shown flag, and until() pumps the main looper and the paused compose clock together until a
 * condition holds. The player is found by walking the view tree for a PlayerView. The stub's state
 * is always read under a lock on stub.state. After each test the saved pick for item 1001 is
 * cleared and the server is stopped.
 */
package mv.weplay.phone.player

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mv.weplay.phone.PhoneApp
import mv.weplay.stub.StubServer
import mv.weplay.tv.net.PlayChoice
import mv.weplay.tv.net.PlayChoices
import mv.weplay.tv.net.SubChoice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneApp::class)
class PlayerScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer(0).start()
    private val app: PhoneApp = ApplicationProvider.getApplicationContext()
    /**
     * Setting this to false removes PlayerScreen from composition, which is how both onBack and
     * the tests leave the screen; the stopped report is expected to follow that removal.
     */
    private val shown = mutableStateOf(true)
    private lateinit var activity: ComponentActivity

    @Before fun signIn() {
        // The base URL must point at this stub before signing in, so the sign-in and the session
        // it creates belong to this server.
        app.prefs.baseUrl = stub.baseUrl
        runBlocking { app.api.signIn("demo", "demo") }
    }

    @After fun stop() {
        // PlayChoices is reached as a shared object, so the pick set in
        // theSubtitlePickedInPlayingWithIsTheOneShown would otherwise still apply to item 1001 in
        // later tests.
        PlayChoices.clear("1001")
        stub.stop()
    }

    private fun play(itemId: String, startTicks: Long, capBps: Int = 0) {
        // A cap under the source's bitrate makes the server transcode to HLS.
        app.prefs.defaultQualityBps = capBps
        // Frames run only when [until] moves the clock, so they stay on this thread even when a
        // load resumes on an IO thread.
        compose.mainClock.autoAdvance = false
        // setup() takes the activity through create, start and resume, so setContent composes
        // right away.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            if (shown.value) PlayerScreen(app.api, itemId, startTicks, onBack = { shown.value = false })
        }
    }

    /** Runs the main looper (and with it the player's clock) until [cond] holds. */
    private fun until(what: String, cond: () -> Boolean) {
        // A 40 000 ms wall-clock budget; on timeout the message lists the stub's last 15 requests,
        // showing how far loading got.
        val end = System.currentTimeMillis() + 40_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what " + synchronized(stub.state) { stub.state.requests.takeLast(15).joinToString("\n") } }
            // The player runs on the looper clock, the screen's frames and effects on the test clock.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(50)
            // The short sleep gives background threads time to progress between pumps.
            Thread.sleep(2)
        }
    }

    /** The screen's current player, from its video surface. */
    private fun player(v: View = activity.window.decorView): ExoPlayer? =
        (v as? PlayerView)?.player as? ExoPlayer ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { player(g.getChildAt(it)) } }

    /** Taps the first node with [t] in its text or, for the controls' icons, its content description. */
    private fun tap(t: String) {
        // One matcher serves both the wait and the click, so the node that appeared is the one
        // tapped.
        val node = hasText(t, substring = true) or hasContentDescription(t)
        until("\"$t\"") { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].performClick()
    }

    /**
     * Report bodies of one kind, in the order the stub recorded them.
     */
    private fun reports(kind: String) = synchronized(stub.state) { stub.state.reports.filter { it.kind == kind }.map { it.body } }
    /**
     * Counts recorded requests containing part, so it matches a path or a query piece such as
     * "&id=".
     */
    private fun requests(part: String) = synchronized(stub.state) { stub.state.requests.count { part in it } }
    private fun hasText(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun playsFromTheStartPositionAndReportsStoppedOnLeaving() {
        // A 4 000 000 bps cap forces a transcode (see play()), so the play session must appear
        // among the stub's active encodings.
        play("1001", 600_000_000L, capBps = 4_000_000)
        until("a progress report") { reports("Progress").isNotEmpty() }
        val progress = reports("Progress").first()
        assertEquals("1001", progress.getString("ItemId"))
        // At least the start position, since the clock may carry playback forward before the first
        // report.
        assertTrue(progress.getLong("PositionTicks") >= 600_000_000L)
        val session = progress.getString("PlaySessionId")
        assertTrue(synchronized(stub.state) { session in stub.state.activeEncodings })

        // Only the removal from composition happens here, and that alone must produce the stopped
        // report with the same session id.
        shown.value = false
        until("the stopped report") { reports("Stopped").isNotEmpty() }
        val stopped = reports("Stopped").single()
        assertEquals(session, stopped.getString("PlaySessionId"))
        assertTrue(stopped.getLong("PositionTicks") >= 600_000_000L)
        // The transcode is stopped too.
        until("the encoding stop") { synchronized(stub.state) { session !in stub.state.activeEncodings } }
    }

    @Test fun anOnlineSubtitlePickLoadsItsCues() {
        play("1001", 0L)
        // The embedded English track shows first, so subtitles are turned off and the cue must
        // vanish before the online pick can be told apart from it.
        until("the embedded English cue") { hasText("English line") }
        tap("Subtitles")
        tap("Off")
        until("the cue gone") { !hasText("English line") }
        tap("Subtitles")
        tap("Choose online…")
        until("the online options") { hasText("lines") }
        compose.onAllNodesWithText("lines", substring = true)[0].performClick()
        until("a picked cue on screen") { hasText("English line") }
        // The online pick reached the server: at least one request carried "&id=".
        assertTrue(requests("&id=") >= 1)
    }

    @Test fun theSubtitlePickedInPlayingWithIsTheOneShown() {
        // Spanish (stream 5) where the account default would show English.
        PlayChoices.set(PlayChoice("1001", subtitle = SubChoice.Track(5)))
        play("1001", 0L)
        until("the Spanish cue") { hasText("Spanish line") }
    }

    @Test fun theLastEpisodeMinutesMoveOnToTheNextEpisode() {
        val runtime = synchronized(stub.state) { stub.state.item("3211")!!.runTimeTicks }
        // Starting 50_000_000 ticks before the end of the runtime leaves playback just short of
        // the end; moving on shows as a PlaybackInfo request for 3212 and a stopped report for
        // 3211.
        play("3211", runtime - 50_000_000L)
        until("the next episode") { requests("/Items/3212/PlaybackInfo") >= 1 }
        until("the stopped report") { reports("Stopped").any { it.getString("ItemId") == "3211" } }
    }

    @Test fun aNetworkErrorOnTheDirectStreamReconnectsAndRecovers() {
        // 1004 fits the device profile, so it plays the static WAV stream; that answers 503 for now.
        synchronized(stub.state) { stub.state.failMedia = 1_000 }
        play("1004", 0L)
        until("the reconnecting state") { hasText("Reconnecting…") }
        // Nothing has played yet, so no progress may have been reported.
        assertTrue(reports("Progress").isEmpty())
        // Stream requests so far, to prove the recovery asks for the stream again.
        val failed = requests("/videos/1004/stream")
        synchronized(stub.state) { stub.state.failMedia = 0 }
        until("a progress report after the reload") { reports("Progress").isNotEmpty() }
        // Exactly two resolves: the first one and a single re-resolve on recovery, not one per
        // failed retry.
        assertEquals(2, requests("/Items/1004/PlaybackInfo"))
        assertTrue(requests("/videos/1004/stream") > failed)
    }

    @Test fun aStallOnAutoQualityResolvesAgainARungLower() {
        // Undecodable bytes on the 3 Mbps direct stream, while the link measures 2 Mbps.
        synchronized(stub.state) { stub.state.brokenMedia = 3 }
        play("1004", 0L)
        // The rung under 2 Mbps × 0.7 is 700 kbps, which the server meets by transcoding to HLS.
        until("the reload at a lower rung") {
            // Each pump feeds three bandwidth samples of 250_000 bytes over 1000 ms with a
            // 2_000_000 estimate, so the measured link stays at 2 Mbps without real traffic.
            player()?.analyticsCollector?.let { c -> repeat(3) { c.onBandwidthSample(1000, 250_000L, 2_000_000L) } }
            requests("/videos/1004/master.m3u8") >= 1
        }
    }
}
