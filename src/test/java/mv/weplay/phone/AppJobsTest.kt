package mv.weplay.phone

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import mv.weplay.phone.download.DownloadCenter
import mv.weplay.phone.download.detachDownloadCenter
import mv.weplay.phone.push.Push
import mv.weplay.stub.StubPush
import mv.weplay.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Each job of the app, started from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = PhoneApp::class, qualifiers = "w400dp-h1600dp")
class AppJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer(0).start()
    private val app: PhoneApp = ApplicationProvider.getApplicationContext()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        app.prefs.baseUrl = stub.baseUrl
        Push.source = StubPush
        // DownloadCenter is process-wide and kept the first test's app: attach it to this one.
        detachDownloadCenter()
        DownloadCenter.attach(app, app.api, app.prefs)
    }

    @After fun stop() {
        scenario?.close()
        stub.stop()
    }

    /** Signs [user] in (and picks [profile] by name) before the app starts, then launches it. */
    private fun launch(user: String? = null, profile: String? = null) {
        if (user != null) runBlocking {
            app.api.signIn(user, user)
            if (profile != null) app.prefs.activeProfileId = app.api.profiles().first { it.name == profile }.id
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun <T> st(f: mv.weplay.stub.StubState.() -> T): T = synchronized(stub.state) { stub.state.f() }

    /** Runs the looper and the compose clock while the stub answers on real threads, until [cond]. */
    private fun until(what: String, cond: () -> Boolean) {
        repeat(600) {
            if (runCatching(cond).getOrDefault(false)) return
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; last requests: " + st { requests.takeLast(8) })
    }

    /** Text or, for posters and icons, content description. */
    private fun has(t: String, sub: Boolean) = hasText(t, substring = sub) or hasContentDescription(t, substring = sub)
    private fun shows(t: String, sub: Boolean = true) =
        compose.onAllNodes(has(t, sub), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    private fun see(t: String, sub: Boolean = true) = until("\"$t\"") { shows(t, sub) }
    private fun node(t: String, sub: Boolean = true): SemanticsNodeInteraction =
        see(t, sub).let { compose.onAllNodes(has(t, sub))[0] }
    private fun tap(t: String, sub: Boolean = false) = node(t, sub).performClick()

    private fun search(q: String) {
        tap("Search")
        node("Search titles and people").performTextInput(q)
    }

    @Test fun releaseAbove23ShowsUpdateAndIgnoreGoesOn() {
        st { releaseVersionCode = 24 }
        launch()
        see("A new version of WePlay is ready")
        tap("Not now")
        see("Sign in to WePlay")
    }

    @Test fun signInRefusesEmptyFieldsAndWrongPassword() {
        launch()
        node("Username").performTextInput("demo")
        tap("Sign in")
        see("Enter your username and password.")
        assertEquals(0, st { requests.count { "/api/auth/login" in it } })
        node("Password").performTextInput("nope")
        tap("Sign in")
        until("a refused login") { st { requests.count { "/api/auth/login" in it } } == 1 }
        see("Sign in to WePlay")
        node("nope").performTextReplacement("demo")
        tap("Sign in")
        see("Who’s watching?")
    }

    @Test fun expiredAccountChecksAgainOnceRenewed() {
        launch("lapsed")
        see("Your subscription has expired")
        st { accounts.values.first { it.username == "lapsed" }.active = true }
        tap("renewed", sub = true)
        // The account's only profile has no PIN, so it is picked at once and Home loads.
        see("Recently Added")
        assertEquals("Jo", app.prefs.activeProfileName)
    }

    @Test fun pinProfileAsksThePinAndTheAccountSignsOut() {
        launch("demo")
        tap("Sam")
        see("PIN for Sam")
        "1234".forEach { tap(it.toString()) }
        see("Continue Watching")
        assertEquals("Sam", app.prefs.activeProfileName)
        tap("S")
        tap("Sign out")
        see("Sign in to WePlay")
    }

    @Test fun homeRowsAndDockSwitchTabs() {
        launch("demo", "Alex")
        see("Continue Watching")
        see("Recently Added")
        tap("Browse")
        until("Home rows gone") { !shows("Continue Watching") }
    }

    @Test fun browseListsTitles() {
        launch("demo", "Alex")
        tap("Browse")
        see("The Long Orbit")
    }

    @Test fun kidProfileSearchesKidSafeOnly() {
        launch("demo")
        tap("Mia")
        see("Continue Watching")
        search("the")
        see("The Great Sandcastle")
        assertFalse(shows("The Long Orbit"))
    }

    @Test fun titlePageAddsToMyListAndTogglesPlayed() {
        launch("demo", "Alex")
        search("Orbit")
        tap("The Long Orbit")
        tap("+ My List")
        until("my list on the server") { st { myList["demo"]?.containsKey("550001") } == true }
        tap("Mark watched")
        until("played on the server") { st { ud("demo", "1001").played } }
    }

    @Test fun personPageAndMyListPage() {
        st { myList.getOrPut("demo") { LinkedHashMap() }.apply { put("550003", "movie"); put("563002", "tv") } }
        launch("demo", "Alex")
        tap("My List")
        see("Cold Ledger")
        // A series opens its title page, not the player.
        tap("Night Shift")
        see("Episodes", sub = false)
        tap("Home")
        search("Orbit")
        tap("The Long Orbit")
        tap("Ada Brennan")
        until("the person page") { st { requests.any { "9001" in it } } }
    }

    @Test fun playReportsProgressAndBackReportsStopped() {
        launch("demo", "Alex")
        search("Orbit")
        tap("The Long Orbit")
        tap("Play")
        until("a Progress report") { st { reports.any { it.kind == "Progress" } } }
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until("a Stopped report") { st { reports.any { it.kind == "Stopped" } } }
    }

    @Test fun downloadStartedOnTheTitlePageShowsInDownloads() {
        launch("demo", "Alex")
        search("Orbit")
        tap("The Long Orbit")
        tap("Download")
        tap("Compact · 1080p")
        until("the queued row") { DownloadCenter.items.value.any { it.itemId == "1001" && it.variant == "1080p" } }
        tap("Downloads")
        see("The Long Orbit")
    }

    @Test fun accountLinksATvAndKeepsASetting() {
        st { links["AB12CD"] = mv.weplay.stub.LinkCode("AB12CD", "s", "tv-1", System.currentTimeMillis() + 600_000) }
        launch("demo", "Sam")
        see("Continue Watching")
        tap("S")
        see("Link a TV")
        // Subtitle mode has an "Off" too; Autoplay's is the last.
        compose.onAllNodes(has("Off", false)).onLast().performClick()
        assertFalse(app.prefs.autoplayNext)
        tap("Link a TV")
        node("Code").performTextInput("ab12cd")
        tap("Approve")
        until("the code approved") { st { links["AB12CD"]?.approvedBy } == "demo" }
    }

    @Test fun pushTokenReachesTheServerAfterSignIn() {
        launch("demo", "Alex")
        val token = runBlocking { StubPush.token(app) }
        until("the push token") { st { pushTokens[token] } == "demo|phone" }
    }

    @Test fun authProblemSignsOutWithItsMessage() {
        launch("demo", "Alex")
        see("Continue Watching")
        st { sessions.clear() }
        tap("Browse")
        see("Sign in to WePlay")
        see("Please sign in again.")
    }
}
