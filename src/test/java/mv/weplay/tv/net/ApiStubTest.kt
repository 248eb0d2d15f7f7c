/*
 * Runs the real Api over HTTP against the stub server on loopback, with Prefs holding the base
 * URL, the session cookie and the active profile. Each test signs in through demo() as needed. It
 * then checks one area: session cookies, error mapping, kid filtering, search order, track plans,
 * playback URLs with HLS subtitles, or download grants. apiError runs a block and returns the
 * ApiException it throws, failing when none is thrown.
 */
package mv.weplay.tv.net

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import mv.weplay.stub.StubServer
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.player.TvDeviceProfile
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The real [Api] against the stub server on a loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiStubTest {
    private val server = StubServer().start()
    private val prefs = Prefs(ApplicationProvider.getApplicationContext(), server.baseUrl)
    private val api = Api(prefs, "phone")

    @After fun stop() = server.stop()

    private fun apiError(block: suspend () -> Unit): ApiException = runBlocking {
        // fail() throws an AssertionError, which the catch does not take; the throw after it gives
        // the try branch type Nothing, so the expression's type is ApiException.
        try { block(); fail("no ApiException"); throw AssertionError() } catch (e: ApiException) { e }
    }

    private suspend fun demo(): String = api.signIn("demo", "demo").embyUserId

    @Test
    fun signInKeepsTheSessionCookieUntilSignOut() = runBlocking {
        // Before sign-in, me() gives null instead of throwing.
        assertNull(api.me())
        val e = apiError { api.signIn("demo", "nope") }
        // A wrong password maps to status 401 with its code and a readable message.
        assertEquals(401 to "invalid_credentials", e.status to e.code)
        assertEquals("That username and password don't match.", e.message)
        val u = demo()
        assertNotNull(prefs.sessionCookie)
        // A cookie of the session's name from another host neither replaces nor clears it.
        val session = prefs.sessionCookie
        val other = "http://media.example/".toHttpUrl()
        api.client.cookieJar.saveFromResponse(other, listOf(Cookie.parse(other, "weplay_session=other")!!))
        assertEquals(session, prefs.sessionCookie)
        assertEquals("demo", api.me()?.username)
        // A real stream URL, fetched while signed in and tried again after sign-out.
        val stream = api.resolvePlayback(u, "1004", 0, TvDeviceProfile.build(), api.playbackToken()).url
        assertNotNull(api.fetchStreamText(stream))
        api.signOut()
        // Sign-out clears the stored cookie as well as the server session.
        assertNull(prefs.sessionCookie)
        assertNull(api.me())
        // The media host refuses a stream URL taken before sign-out.
        assertNull(api.fetchStreamText(stream))
    }

    @Test
    fun failuresMapToApiExceptionCodes() = runBlocking {
        api.signIn("lapsed", "lapsed")
        val e = apiError { api.profiles() }
        // The lapsed account can sign in, but asking for profiles fails with 403.
        assertEquals(403 to "account_disabled", e.status to e.code)
        assertTrue(e.message!!.startsWith("Your WePlay subscription lapsed."))
        prefs.baseUrl = "http://127.0.0.1:1"
        // With the base URL unreachable, the failure happens before any HTTP status and maps to
        // status 0, code network.
        assertEquals(0 to "network", apiError { api.signIn("demo", "demo") }.let { it.status to it.code })
    }

    @Test
    fun kidProfileSeesOnlyKidSafeTitlesOfTheKidsLibraries() = runBlocking {
        val u = demo()
        // Kid filtering follows activeProfileKind in prefs without a new sign-in.
        prefs.activeProfileKind = "kid"
        assertTrue(api.kidAllowed(u, "1101"))
        assertTrue(api.kidAllowed(u, "3111")) // an episode, judged by its TV-Y7 series
        assertFalse(api.kidAllowed(u, "1103")) // PG-13 inside the kids library
        assertFalse(api.kidAllowed(u, "1004")) // PG outside the kids libraries
        // item() refuses a title that is not for kids instead of returning it.
        assertEquals("not_for_kids", apiError { api.item(u, "1001") }.code)
        val page = api.browse(u, "Movie", sortBy = "SortName", sortOrder = "Ascending", parentId = KidsScope.MOVIES)
        assertEquals(listOf("The Great Sandcastle", "Pip and the Moon Lantern"), page.items.map { it.name })
        // The total counts only kid-safe titles too.
        assertEquals(2, page.total)
        assertEquals(listOf("3112"), api.resume(u).map { it.id }) // 1002 (R) is left out
    }

    @Test
    fun searchMergesEmbyFirstThenCloudOnlyTitlesAndFiltersForKids() = runBlocking {
        val u = demo()
        // The library match comes before the cloud-only one.
        assertEquals(listOf("Harbor Lights", "Harbor Nights"), api.search(u, "harbor", "Movie,Series").map { it.name })
        prefs.activeProfileKind = "kid"
        // Neither title survives the kid filter.
        assertEquals(emptyList<Item>(), api.search(u, "harbor", "Movie,Series"))
    }

    @Test
    fun trackPlanTakesTheSavedSubtitleLanguageAndAVersionTheScreenShows() = runBlocking {
        val u = demo()
        // Track preferences are saved for the active profile, so one is set first.
        prefs.activeProfileId = "2f6c1e9a-4b7d-4c3e-9a51-0d8e7f6a5b41"
        api.saveTrackPref("1001", subLang = "spa")
        val plan = api.planPlayback(u, "1001", canShow4k = false)!!
        val spa = plan.streams.single { it.type == "Subtitle" && it.language == "spa" }
        assertEquals(SubChoice.Track(spa.index), plan.subtitle)
        // With canShow4k false, the plan's video stream is the 1080-high version.
        assertEquals(1080, plan.streams.first { it.type == "Video" }.height)
        assertEquals("1001", plan.scopeId)
    }

    @Test
    fun playbackIsDirectWithoutSubtitlesAndHlsWithEnglishTracks() = runBlocking {
        val u = demo()
        val tok = api.playbackToken()
        val direct = api.resolvePlayback(u, "1004", 0, TvDeviceProfile.build(), tok)
        // Item 1004 fits TvDeviceProfile and no subtitle is asked for, so it streams directly.
        assertFalse(direct.isHls)
        assertTrue(direct.url, direct.url.startsWith("${server.baseUrl}/emby/videos/1004/stream?"))
        // Asking for subtitle stream 5 turns 1001 into HLS; the start position is passed on to the
        // server.
        val hls = api.resolvePlayback(u, "1001", 600_000_000L, TvDeviceProfile.build(), tok, subtitleStreamIndex = 5)
        assertTrue(hls.isHls)
        assertTrue(hls.url, hls.url.startsWith("${server.baseUrl}/emby/videos/1001/master.m3u8?") && "SubtitleMethod=Hls" in hls.url)
        val english = hls.subtitles.filter { it.language == "eng" && !it.burnIn }.map { it.index }
        // The HLS subtitle indexes are exactly the English tracks that are not burned in.
        assertEquals(english, hls.hlsSubtitleIndexes)
        assertEquals(600_000_000L, hls.serverStartTicks)
        // The subtitle pieces of the first English track are followed from the master playlist.
        val cues = CompletableDeferred<List<SubCue>>()
        // The callback completes the deferred on the first nonempty batch; the job keeps following
        // until cancelled.
        val job = launch { followSubtitlePieces(api, hls.url, english.first(), { 0L }) { if (it.isNotEmpty()) cues.complete(it) } }
        assertTrue(withTimeout(20_000) { cues.await() }.first().startMs < 60_000)
        job.cancel()
        // Trickplay is looked up on the server URL carried by the playback token.
        assertTrue(api.trickplay(tok.serverUrl, "1001")!!.count > 0)
    }

    @Test
    fun downloadGrantCountsAgainstTheDailyLimitAndRenewDoesNot() = runBlocking {
        demo()
        val g = api.startDownload("1001", "1080p")
        assertEquals("1080p", g.source)
        assertTrue(g.url!!.startsWith(server.baseUrl))
        // A grant uses one of the daily allowance.
        assertEquals(g.limit - 1, g.remaining)
        // Renewing the same grant leaves the remaining count unchanged.
        assertEquals(g.remaining, api.renewDownload("1001", "1080p").remaining)
        assertEquals(1, api.downloadsSummary().used)
        // Renewing an item that was never granted fails with no_grant.
        assertEquals("no_grant", apiError { api.renewDownload("1004", null) }.code)
    }
}
