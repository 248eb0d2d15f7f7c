/*
 * Checks helpers behind the phone screens, with Robolectric supplying only a Context. The helpers
 * covered are title de-duplication, the spotlight eyebrow text, the recent-search list kept in app
 * storage, the PIN pad's digit handling, and how Playing with clicks turn into the saved track
 * preference. item() fills the long Item constructor with empty values, apart from id, name, type,
 * year and the series, season and episode fields.
 */
package mv.weplay.phone.ui

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.StreamInfo
import mv.weplay.tv.net.SubChoice
import mv.weplay.tv.net.TrackPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the phone screens rest on: rails, recents, PIN pad, the "Playing with" picks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UiRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun item(id: String, name: String, type: String = "Movie", year: Int? = 2020, series: String? = null, s: Int? = null, e: Int? = null) =
        Item(id, name, type, false, year, null, 0, 0, 0.0, null, null, null, null, null, null, null, null,
            series, series, e, s, null)

    @Test
    fun distinctTitlesDropsRepeatsButKeepsSameNamedEpisodes() {
        val list = listOf(
            item("1", "Dune"), item("2", "dune "), item("3", "Dune", year = 1984),
            item("4", "Pilot", "Episode", series = "A", s = 1, e = 1),
            item("5", "Pilot", "Episode", series = "B", s = 1, e = 1),
            item("6", "Next", "Episode", series = "A", s = 1, e = 2),
        )
        // Names match ignoring case and spaces together with the year: "dune " repeats item 1 but
        // the 1984 Dune stays, and same-named episodes of different series both stay.
        assertEquals(listOf("1", "3", "4", "5", "6"), list.distinctTitles().map { it.id })
        // With true, only the first episode of each series is kept, so item 6 of series A goes.
        assertEquals(listOf("1", "3", "4", "5"), list.distinctTitles(true).map { it.id })
        // A rank of 5 reads as #6, so the rank passed in counts from zero.
        assertEquals("TOP RATED · #6", spotlightEyebrow(SortMode.TopRated, 5))
    }

    @Test
    fun recentsAreNewestFirstCaseInsensitiveAndCappedAtEight() {
        val key = recentsKey(kid = true, profileId = "p7")
        // Kid profiles get a key per profile, while other profiles share one key.
        assertEquals("recent.p7", key)
        assertEquals("recent", recentsKey(kid = false, profileId = "p7"))
        saveRecent(ctx, key, "Dune")
        saveRecent(ctx, key, "alien")
        // " Alien " is trimmed, matches "alien" ignoring case, and moves to the front with its new
        // casing.
        assertEquals(listOf("Alien", "Dune"), saveRecent(ctx, key, " Alien "))
        // A blank entry is ignored and the unchanged list is returned.
        assertEquals(listOf("Alien", "Dune"), saveRecent(ctx, key, "   "))
        (1..9).forEach { saveRecent(ctx, key, "t$it") }
        // After nine more entries only the eight newest remain, t9 down to t2.
        assertEquals((9 downTo 2).map { "t$it" }, loadRecents(ctx, key))
        assertEquals(emptyList<String>(), loadRecents(ctx, "recent.other"))
    }

    @Test
    fun pinPadSubmitsOnceAtTheFourthDigit() {
        val pin = mutableStateOf("")
        val message = mutableStateOf<String?>("That PIN is incorrect.")
        val busy = mutableStateOf(false)
        val sent = mutableListOf<String>()
        "12345".forEach { pinDialogDigit(it, pin, message, busy, { p -> sent += p }) }
        // The fourth digit submits "1234" once; the fifth is not sent.
        assertEquals(listOf("1234"), sent)
        // Typing clears the earlier error message.
        assertNull(message.value)
        pin.value = "1"
        busy.value = true
        pinDialogDigit('2', pin, message, busy) { sent += it }
        // While busy, a digit leaves the pin unchanged.
        assertEquals("1", pin.value)
    }

    @Test
    fun playingWithPicksBecomeTheSavedTrackPreference() {
        val api = Api(Prefs(ctx, "http://127.0.0.1:9"), "phone") // no active profile: nothing is sent
        // Unconfined runs launched work on the calling thread until its first suspension, so state
        // changes are visible right after each click.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val state = PlayingWithState("ep1", "series1", exact = false, subtitleMode = "on")
        fun stream(i: Int, type: String, lang: String, forced: Boolean = false) =
            StreamInfo(i, type, "aac", lang, null, null, null, false, forced, 2, 0, 0, null)
        val audio = stream(1, "Audio", "JPN")
        val sub = stream(3, "Subtitle", "ENG", forced = true)
        val plan = TrackPlan("ms1", listOf(audio, sub), 1, true, null)
        // Each factory returns a click handler; invoking it applies the pick.
        PlayingWithAudioClick(state, plan, audio, api, scope)()
        assertEquals(1, state.choice.audioIndex)
        // The audio language is saved lower case.
        assertEquals("jpn", state.pref?.audioLang)
        PlayingWithSubtitleClick(state, plan, sub, api, scope)()
        assertEquals(SubChoice.Track(3), state.choice.subtitle)
        // A subtitle pick saves the mode, the lower-case language and the forced flag, and keeps
        // the earlier audio language.
        assertEquals(Triple("on", "eng", true), state.pref!!.let { Triple(it.subMode, it.subLang, it.subForced) })
        assertEquals("jpn", state.pref?.audioLang)
    }
}
