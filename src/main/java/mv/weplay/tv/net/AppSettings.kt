package mv.weplay.tv.net

import android.content.Context

/** The application context, for code that has none at hand. Set by the Application's onCreate. */
object AppContext {
    @Volatile var ctx: Context? = null
}

/** App-wide settings. */
object AppSettings {
    /** The whole catalog: the Emby library plus the Cloud catalog lanes of search. */
    const val MODE_FULL = "full"

    /** The app's mode. The phone app has no other mode, so it is [MODE_FULL]. */
    @Suppress("UNUSED_PARAMETER")
    fun appMode(ctx: Context?): String = MODE_FULL
}
