/*
 * Checks how Prefs stores the base URL and remembered bandwidth, writing through one Prefs
 * instance and reading through a new one, so values come from storage.
 */
package mv.weplay.tv.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun baseUrlDropsTrailingSlashAndLegacyHosts() {
        Prefs(ctx, "https://play.example").baseUrl = "https://broker-app.example/"
        // This stored host is dropped on read, giving back the default passed to the constructor.
        assertEquals("https://play.example", Prefs(ctx, "https://play.example").baseUrl)
        Prefs(ctx, "https://play.example").baseUrl = "http://127.0.0.1:8080/"
        // Other hosts are kept, with only the trailing slash removed.
        assertEquals("http://127.0.0.1:8080", Prefs(ctx, "https://play.example").baseUrl)
    }

    @Test
    fun bandwidthReadingExpiresAfterADay() {
        val prefs = Prefs(ctx, "https://play.example")
        prefs.rememberBandwidth("wifi", 8_000_000L, nowMs = 1_000L)
        assertEquals(8_000_000L, prefs.bandwidthFor("wifi", nowMs = 2_000L))
        assertEquals(0L, prefs.bandwidthFor("cellular", nowMs = 2_000L))
        // One millisecond past 24 hours after the reading yields 0, the same as a network type
        // never stored.
        assertEquals(0L, prefs.bandwidthFor("wifi", nowMs = 1_000L + 24L * 3600_000L + 1))
    }
}
