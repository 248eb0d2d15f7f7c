package mv.weplay.phone

import android.app.Application
import mv.weplay.phone.download.DownloadCenter
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.AppContext
import mv.weplay.tv.net.FallbackArtStore

/** Minimal service locator (Prefs + Api), phone product. */
class PhoneApp : Application() {
    /**
     * Reading before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs
        private set
    lateinit var api: Api
        private set

    override fun onCreate() {
        super.onCreate()
        AppContext.ctx = this
        prefs = Prefs(this, "https://play.example")
        // Api takes prefs, so prefs must be assigned first.
        api = Api(prefs, "phone")
        // Hand the shared API to the image fallback store.
        FallbackArtStore.api = api
        // Loads the download store and resumes queued downloads.
        DownloadCenter.attach(this, api, prefs)
    }
}
