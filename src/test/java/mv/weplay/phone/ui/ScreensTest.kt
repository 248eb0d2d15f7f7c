/*
 * Exercises single phone screens under Robolectric against a stub server, checking both what each
 * screen renders and which requests reach the server. The rule chain registers ComponentActivity
 * with the shadow package manager and only then lets the compose rule launch it. Each screen is
 * shown under a fresh ScreenCache through LocalScreenCache, except in the hero test, which seeds
 * its own. waitFor idles compose and polls for up to 30 s, and request checks read the stub's log
 * under its lock. The narrow, very tall display keeps whole pages on screen.
 */
package mv.weplay.phone.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import mv.weplay.stub.ItemRec
import mv.weplay.stub.LinkCode
import mv.weplay.stub.StubServer
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.StreamInfo
import mv.weplay.tv.net.TrackPlan
import mv.weplay.tv.net.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screens' own rules, driven through the screens against the stub server. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that a title page needs no scrolling.
@Config(application = Application::class, qualifiers = "w400dp-h1600dp")
class ScreensTest {
    /**
     * Not annotated as a rule: it runs only inside the chain below, after the activity is
     * registered.
     */
    private val compose = createComposeRule()

    /** createComposeRule starts a ComponentActivity, which the app's manifest does not declare. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private val server = StubServer().start()
    /**
     * Api takes its base URL and session from Prefs on the application context, so a sign-in done
     * in signedIn() carries over to the screens shown later.
     */
    private val api = Api(Prefs(ApplicationProvider.getApplicationContext(), server.baseUrl), "phone")

    @After fun stop() = server.stop()

    private fun show(content: @Composable () -> Unit) =
        compose.setContent { CompositionLocalProvider(LocalScreenCache provides ScreenCache()) { content() } }

    private fun signedIn(): User = runBlocking { api.signIn("demo", "demo") }

    /**
     * waitForIdle inside the check lets pending recompositions and effects run before each poll;
     * the wait gives up after 30 000 ms.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); check() }

    /**
     * Matching request lines as a list, so a test can assert that none was sent yet.
     */
    private fun requests(part: String) = synchronized(server.state) { server.state.requests.filter { part in it } }

    @Test fun signInSendsNothingUntilBothFieldsAreFilled() {
        var done: User? = null
        // The second argument is the message shown on entry, as after a session ends.
        show { SignInScreen(api, "Your session ended.") { done = it } }
        compose.onNodeWithText("Your session ended.").assertExists()
        compose.onNodeWithText("Username").performTextInput("demo")
        compose.onNodeWithText("Sign in").performClick()
        compose.onNodeWithText("Enter your username and password.").assertExists()
        // With only the username filled, the screen shows its own prompt and the stub logs no
        // login request.
        assertEquals(emptyList<String>(), requests("/api/auth/login"))
        assertNull(done)
        compose.onNodeWithText("Password").performTextInput("demo")
        compose.onNodeWithText("Sign in").performClick()
        // Sign-in completes asynchronously, so the callback is polled for.
        waitFor { done != null }
        assertEquals("demo", done!!.username)
    }

    @Test fun linkCodeIsUpperCasedAndApproved() {
        signedIn()
        val profile = runBlocking { api.profiles() }.first()
        synchronized(server.state) {
            // The server holds the code upper case and it expires a minute from now.
            server.state.links["AB12CD"] = LinkCode("AB12CD", "s", "tv-1", System.currentTimeMillis() + 60_000)
        }
        show { LinkTvScreen(api, profile, onBack = {}) }
        compose.onNodeWithText("Code").performTextInput("ab12cd")
        // The field already shows the lower-case input upper-cased.
        compose.onNodeWithText("AB12CD").assertExists()
        compose.onNodeWithText("Approve").performClick()
        // Approval is checked on the server: the link records the signed-in username.
        waitFor { synchronized(server.state) { server.state.links["AB12CD"]?.approvedBy } == "demo" }
    }

    @Test fun browseAsksForTheNextPageNearTheEnd() {
        val user = signedIn()
        synchronized(server.state) {
            // 230 movies are more than the first page holds; padStart gives ids 90000 through
            // 90229.
            repeat(230) { i ->
                val id = "9${i.toString().padStart(4, '0')}"
                server.state.items[id] = ItemRec(id, "Filler $i", "Movie", "2001", emptyList(), 2000, 5.0, "PG",
                    "2020-01-01T00:00:00.0000000Z", "8$id", "", 0)
            }
        }
        show { BrowseScreen(api, user, {}, { _, _ -> }) }
        // The list must be composed, not only requested, before it can be scrolled.
        waitFor { requests("StartIndex=0").isNotEmpty() && runCatching { compose.onNode(hasScrollToIndexAction()).assertExists() }.isSuccess }
        // The next page begins at 200 and must not be asked for up front.
        assertEquals(emptyList<String>(), requests("StartIndex=200"))
        // Index 195 is five short of 200, near enough to the end to trigger the next load.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(195)
        waitFor { requests("StartIndex=200").isNotEmpty() }
    }

    @Test fun detailLoadsTheChosenSeasonsEpisodes() {
        val user = signedIn()
        show { DetailScreen(api, user, "3001", "on", {}, {}, {}, {}, { _, _ -> }) }
        waitFor { runCatching { compose.onNodeWithText("S1 · E1 · First Day").assertExists() }.isSuccess }
        compose.onNodeWithText("Season 2").performClick()
        waitFor { runCatching { compose.onNodeWithText("S2 · E1 · Back to School").assertExists() }.isSuccess }
        // Choosing a season replaces the episode list rather than adding to it.
        compose.onNodeWithText("S1 · E1 · First Day").assertDoesNotExist()
    }

    /**
     * The unmerged tree also finds texts inside rows whose semantics are merged.
     */
    private fun has(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test fun homeDropsTheRegularRowsWhenTheKidLoadFails() {
        val user = signedIn()
        var kid by mutableStateOf(false)
        show { HomeScreen(api, user, kid, {}, {}, { _, _ -> }) }
        waitFor { has("Top rated") }
        // With the server down, switching to the kid view makes that load fail.
        server.stop()
        kid = true
        waitFor { has("Couldn’t reach WePlay. Check the connection and try again.") }
        // The regular rows are dropped, not left standing beside the error.
        assertFalse(has("Top rated"))
    }

    @Test fun heroSwipeStepsBackAfterTheListIsReplaced() {
        val user = signedIn()
        val hero = runBlocking { api.catalogHome() }.hero
        val cache = ScreenCache()
        // The key joins the user id and the kid flag, the entry HomeScreen reads; the "Old "
        // prefix tells cached slides from loaded ones.
        cache.put("home:${user.embyUserId}:false", HomeData(hero = hero.map { it.copy(title = "Old ${it.title}") }))
        // The stub answers nothing while its state is held, so the cached slides take a swipe first.
        synchronized(server.state) {
            compose.setContent { CompositionLocalProvider(LocalScreenCache provides cache) { HomeScreen(api, user, false, {}, {}, { _, _ -> }) } }
            // The slide is found by its overview, which is the same in the cached and loaded
            // lists.
            compose.onNode(hasText(hero[0].overview!!) and hasClickAction()).performTouchInput { swipeLeft() }
        }
        // Once the lock is released the fresh hero loads; the unprefixed title marks the
        // replacement.
        waitFor { has(hero[0].title) }
        compose.onNode(hasText(hero[0].overview!!) and hasClickAction()).performTouchInput { swipeRight() }
        // Lets the swipe animation settle before checking which slide is shown.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onAllNodesWithText(hero[2].overview!!, useUnmergedTree = true).onFirst().assertExists()
    }

    @Test fun profileSetupDrawsThePosterWallBehindItsWelcome() {
        val user = signedIn()
        show { ProfileSetupScreen(api, user, {}, {}) }
        // The heading's top stays at 40.dp from the root, so the poster wall does not push the
        // welcome down.
        compose.onNodeWithText("Who’s watching?").assertTopPositionInRootIsEqualTo(40.dp)
    }

    @Test fun playingWithSheetMarksThePickedSubtitleTrack() {
        val state = PlayingWithState("ep1", "series1", exact = false, subtitleMode = "on")
        // The two streams differ only in index, language and one flag that is set just for index
        // 2.
        fun sub(i: Int, lang: String) = StreamInfo(i, "Subtitle", "srt", lang, null, null, null, i == 2, false, 0, 0, 0, null)
        val subs = listOf(sub(2, "eng"), sub(3, "spa"))
        val plan = TrackPlan("ms1", subs, null, false, null)
        show {
            Column {
                PlayingWithSheet(state, emptyList(), emptyList(), subs, false, 2, plan, emptyList(), listOf("English", "Spanish"),
                    api, rememberCoroutineScope(), false, null)
            }
        }
        // English, index 2, starts as the pick, so the click must move the Selected mark rather
        // than add a second one.
        compose.onNodeWithText("Spanish").performClick()
        compose.onNode(hasText("Spanish") and hasContentDescription("Selected")).assertExists()
        compose.onNode(hasText("English") and hasContentDescription("Selected")).assertDoesNotExist()
    }
}
