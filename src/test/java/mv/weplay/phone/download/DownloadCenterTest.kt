package mv.weplay.phone.download

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mv.weplay.stub.StubMedia
import mv.weplay.stub.StubServer
import mv.weplay.phone.player.LocalPlayerScreen
import mv.weplay.phone.player.localMedia
import mv.weplay.phone.player.localPlayer
import mv.weplay.phone.ui.DownloadsScreen
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.download.DownloadRecord
import mv.weplay.tv.download.DownloadState
import mv.weplay.tv.net.Api
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** [DownloadCenter] with the real Api, Prefs and store against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadCenterTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val server = StubServer().start()
    private val prefs = Prefs(ctx, server.baseUrl)
    private val api = Api(prefs, "phone")
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
    private val size = StubMedia.wavSize(8)

    /** The compose rule's host activity, declared for Robolectric's package manager. */
    @get:Rule(order = 0) val host = TestRule { base, _ ->
        shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        base
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Before fun attach() {
        detachDownloadCenter()
        runBlocking { api.signIn("demo", "demo") }
        DownloadCenter.attach(ctx, api, prefs)
    }

    @After fun stop() {
        detachDownloadCenter()
        server.stop()
    }

    private fun wifi() = shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
        shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .forEach { shadowOf(this).addCapability(it) }
    })

    /** What DownloadPicker does for a pick of the original file. */
    private fun start(url: String = grant()) =
        DownloadCenter.enqueue("1001", null, "Movie", null, "m.wav", size, null, url, "media")

    private fun grant() = runBlocking { api.startDownload("1001", null) }.url!!

    private fun rec() = DownloadCenter.find("1001", null)

    private fun await(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < until) { "timed out: $what (${rec()})" }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun pausedDownloadResumesWithARangeAndFetchesItsSubtitle() {
        start()
        // On cellular the row waits for Wi-Fi; the user then pauses it, and Wi-Fi alone doesn't lift that.
        assertEquals("Waiting for Wi-Fi" to true, rec()!!.error to rec()!!.waitingForNetwork)
        DownloadCenter.pause(rec()!!)
        val file = DownloadCenter.fileFor(rec()!!)!!
        file.writeBytes(ByteArray(1000)) // a part kept from an earlier run
        wifi()
        DownloadCenter.resumeNetworkWaiters()
        assertEquals(DownloadState.PAUSED, rec()!!.state)
        DownloadCenter.resume(rec()!!)
        await("done with subtitle") { rec()?.subtitlePath != null }
        assertEquals(DownloadState.DONE to size, rec()!!.state to rec()!!.bytesDone)
        // The kept part stays: only the rest was asked for.
        assertTrue(file.readBytes().take(1000).all { it == 0.toByte() })
        assertEquals(size, file.length())
        assertTrue(File(rec()!!.subtitlePath!!).readText().startsWith("WEBVTT"))
        // The storage ceiling counts what is on disk.
        assertEquals("Not enough room in downloads. Remove something first.", DownloadCenter.refusalFor(DownloadCenter.storageCeiling))
        assertNull(DownloadCenter.refusalFor(1_000_000))
    }

    @Test
    fun waitingForWifiResumesOnAnUnmeteredNetwork() {
        start()
        assertEquals(DownloadState.PAUSED, rec()!!.state)
        await("callback registered") { shadowOf(cm).networkCallbacks.size == 1 }
        wifi()
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        await("done") { rec()?.state == DownloadState.DONE }
        await("callback dropped") { shadowOf(cm).networkCallbacks.isEmpty() }
    }

    @Test
    fun anExpiredLinkIsRenewedOnce() {
        wifi()
        synchronized(server.state) { server.state.grantTtlMillis = 0 }
        start()
        await("failed") { rec()?.state == DownloadState.FAILED }
        // The grant and one renewal; the renewed link is refused too, and there it stops.
        assertEquals(2, synchronized(server.state) { server.state.grants.size })
        assertEquals("Download failed (401).", rec()!!.error)
        synchronized(server.state) { server.state.grantTtlMillis = 60_000 }
        DownloadCenter.resume(rec()!!)
        await("done") { rec()?.state == DownloadState.DONE }
    }

    @Test
    fun removingARunningDownloadDeletesItsRowAndFile() {
        wifi()
        lateinit var file: File
        val url = grant()
        // Holding the stub's lock keeps the transfer waiting for its answer.
        synchronized(server.state) {
            start(url)
            await("running") { rec()?.state == DownloadState.RUNNING }
            // The started foreground service shows the running download.
            val intent = shadowOf(ctx).nextStartedService
            assertEquals(DownloadForegroundService::class.java.name, intent.component!!.className)
            val service = Robolectric.buildService(DownloadForegroundService::class.java, intent).create().startCommand(0, 1).get()
            assertEquals("Downloading Movie", shadowOf(shadowOf(service).lastForegroundNotification).contentTitle)
            file = DownloadCenter.fileFor(rec()!!)!!.apply { writeBytes(ByteArray(10)) }
            DownloadCenter.remove(rec()!!)
            await("run ended") { !DownloadCenter.busy.value }
        }
        await("row gone") { rec() == null }
        assertFalse(file.exists())
    }

    @Test
    fun aFinishedDownloadPlaysOfflineWithItsSubtitleUntilTheEntitlementIsStale() {
        wifi()
        start()
        await("done with subtitle") { rec()?.subtitlePath != null }
        assertNull(localMedia("1001", null)) // entitlement never checked
        runBlocking { DownloadCenter.refreshEntitlement() }
        val media = localMedia("1001", null)!!
        assertTrue(media.cues.isNotEmpty())
        val exo = localPlayer(ctx, media)
        await("ready") { exo.playbackState == Player.STATE_READY }
        assertEquals(8000L, exo.duration)
        exo.release()
        prefs.entitlementCheckedAt = System.currentTimeMillis() - 8L * 24 * 3600_000
        assertNull(localMedia("1001", null))
    }

    @Test
    fun aLapsedAccountsFinishedDownloadIsLockedAfterTheRefresh() {
        wifi()
        start()
        await("done") { rec()?.state == DownloadState.DONE }
        assertTrue(runBlocking { DownloadCenter.refreshEntitlement() })
        synchronized(server.state) { server.state.accounts.getValue("demo").active = false }
        assertFalse(runBlocking { DownloadCenter.refreshEntitlement() })
        compose.setContent { LocalPlayerScreen("1001", null, onBack = {}) }
        compose.onNodeWithText("This download can’t be played right now.").assertExists()
    }

    @Test
    fun lockedRowsDontPlayAndTheSwitchAllowsMobileData() {
        wifi()
        start()
        await("done") { rec()?.state == DownloadState.DONE }
        prefs.baseUrl = "http://127.0.0.1:1" // the entitlement can't be re-proved
        val played = mutableListOf<DownloadRecord>()
        compose.setContent { DownloadsScreen(onPlay = { played += it }) }
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Locked").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Locked").performClick()
        compose.onNodeWithText("Download over mobile data").performClick()
        assertEquals(emptyList<DownloadRecord>() to true, played to prefs.downloadOnCellular)
    }

    @Test
    fun aStaleEntitlementLocksOfflinePlay() {
        prefs.entitlementCheckedAt = System.currentTimeMillis() - 8L * 24 * 3600_000
        assertFalse(DownloadCenter.canPlayOffline())
        prefs.baseUrl = "http://127.0.0.1:1"
        assertFalse(runBlocking { DownloadCenter.refreshEntitlement() })
        prefs.baseUrl = server.baseUrl
        assertTrue(runBlocking { DownloadCenter.refreshEntitlement() })
        assertTrue(DownloadCenter.canPlayOffline())
    }
}

/** DownloadCenter is process-wide; each test detaches it and attaches it to its own app. */
internal fun detachDownloadCenter() = listOf("appContext", "store", "downloader", "api", "prefs", "networkWatch", "pump").forEach {
    DownloadCenter::class.java.getDeclaredField(it).apply { isAccessible = true }.set(DownloadCenter, null)
}
