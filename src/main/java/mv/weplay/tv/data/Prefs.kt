package mv.weplay.tv.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import mv.weplay.tv.player.AutoQuality

class Prefs(context: Context, private val defaultBaseUrl: String) {

    private val sp: SharedPreferences =
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    // Drop a saved base URL that points at a legacy host, so the default
    // base URL applies again.
    init {
        val saved = sp.getString(KEY_BASE_URL, null)?.trimEnd('/')
        if (saved != null && saved in LEGACY_BASE_URLS) {
            sp.edit().remove(KEY_BASE_URL).apply()
        }
    }

    var baseUrl: String
        get() = sp.getString(KEY_BASE_URL, defaultBaseUrl) ?: defaultBaseUrl
        set(value) { sp.edit().putString(KEY_BASE_URL, value.trimEnd('/')).apply() }

    // Random per-install id, generated on first read and then persisted.
    val installId: String
        get() {
            val existing = sp.getString(KEY_INSTALL_ID, null)
            if (existing != null) return existing
            val fresh = UUID.randomUUID().toString()
            sp.edit().putString(KEY_INSTALL_ID, fresh).apply()
            return fresh
        }

    // Session cookie; setting null removes it.
    var sessionCookie: String?
        get() = sp.getString(KEY_SESSION_COOKIE, null)
        set(value) {
            val editor = sp.edit()
            if (value == null) editor.remove(KEY_SESSION_COOKIE) else editor.putString(KEY_SESSION_COOKIE, value)
            editor.apply()
        }

    // Bandwidth estimate (bits/sec), stored per network.
    //
    // Returns the persisted estimate only when it was recorded within
    // BANDWIDTH_FRESHNESS_MS (24h). Older or missing readings come back as 0.
    fun bandwidthFor(network: String, nowMs: Long = System.currentTimeMillis()): Long {
        val at = sp.getLong("$KEY_BANDWIDTH_AT$network", 0L)
        if (at <= 0L || nowMs - at > BANDWIDTH_FRESHNESS_MS) return 0L
        return sp.getLong("${KEY_BANDWIDTH}_$network", 0L)
    }

    // Record a measured bandwidth bit-rate for [network], blended with the
    // current estimate for that network via [AutoQuality.blend]. Non-positive
    // readings are ignored; the old network-independent value is removed.
    fun rememberBandwidth(network: String, measuredBps: Long, nowMs: Long = System.currentTimeMillis()) {
        if (measuredBps <= 0L) return
        val existing = bandwidthFor(network, nowMs)
        val blended = AutoQuality.blend(existing, measuredBps)
        sp.edit()
            .putLong("${KEY_BANDWIDTH}_$network", blended)
            .putLong("$KEY_BANDWIDTH_AT$network", nowMs)
            .remove(KEY_BANDWIDTH)
            .apply()
    }

    // Persisted subtitle mode; "" means never set.
    var subtitleMode: String
        get() = sp.getString(KEY_SUBTITLE_MODE, "") ?: ""
        set(value) { sp.edit().putString(KEY_SUBTITLE_MODE, value).apply() }

    // Advance straight into the next episode when one finishes. On by default.
    var autoplayNext: Boolean
        get() = sp.getBoolean(KEY_AUTOPLAY_NEXT, true)
        set(value) { sp.edit().putBoolean(KEY_AUTOPLAY_NEXT, value).apply() }

    // Last-picked quality ceiling in bits/sec; 0 means no choice saved yet.
    var defaultQualityBps: Int
        get() = sp.getInt(KEY_DEFAULT_QUALITY, 0)
        set(value) { sp.edit().putInt(KEY_DEFAULT_QUALITY, value).apply() }

    // ── Active profile ──────────────────────────────────────────────────────
    var activeProfileId: String?
        get() = sp.getString(KEY_PROFILE_ID, null)
        set(value) {
            val editor = sp.edit()
            if (value == null) editor.remove(KEY_PROFILE_ID) else editor.putString(KEY_PROFILE_ID, value)
            editor.apply()
        }

    var activeProfileName: String
        get() = sp.getString(KEY_PROFILE_NAME, "") ?: ""
        set(value) { sp.edit().putString(KEY_PROFILE_NAME, value).apply() }

    var activeProfileKind: String
        get() = sp.getString(KEY_PROFILE_KIND, "adult") ?: "adult"
        set(value) { sp.edit().putString(KEY_PROFILE_KIND, value).apply() }

    var activeProfileColor: String
        get() = sp.getString(KEY_PROFILE_COLOR, "") ?: ""
        set(value) { sp.edit().putString(KEY_PROFILE_COLOR, value).apply() }

    var activeProfileAvatar: String?
        get() = sp.getString(KEY_PROFILE_AVATAR, null)
        set(value) {
            val editor = sp.edit()
            if (value == null) editor.remove(KEY_PROFILE_AVATAR) else editor.putString(KEY_PROFILE_AVATAR, value)
            editor.apply()
        }

    // ── Downloads ────────────────────────────────────────────────────────────
    //
    // Whether downloads may run on a cellular network. Off by default.
    var downloadOnCellular: Boolean
        get() = sp.getBoolean(KEY_DOWNLOAD_CELLULAR, false)
        set(value) { sp.edit().putBoolean(KEY_DOWNLOAD_CELLULAR, value).apply() }

    // ── Subscription ─────────────────────────────────────────────────────────
    //
    // Wall-clock millis of the last entitlement check; 0 means never checked.
    var entitlementCheckedAt: Long
        get() = sp.getLong(KEY_ENTITLED_AT, 0L)
        set(value) { sp.edit().putLong(KEY_ENTITLED_AT, value).apply() }

    /**
     * Wipe the active-profile keys.
     */
    fun clearActiveProfile() {
        sp.edit()
            .remove(KEY_PROFILE_ID)
            .remove(KEY_PROFILE_NAME)
            .remove(KEY_PROFILE_KIND)
            .remove(KEY_PROFILE_COLOR)
            .remove(KEY_PROFILE_AVATAR)
            .apply()
    }

    private companion object {
        const val FILE_NAME = "weplay_prefs"
        const val KEY_BASE_URL = "base_url"
        const val KEY_INSTALL_ID = "install_id"
        const val KEY_SESSION_COOKIE = "session_cookie"
        const val KEY_BANDWIDTH = "bandwidth_bps"
        // Per-network keys append the network name to these prefixes.
        const val KEY_BANDWIDTH_AT = "bandwidth_at_"
        const val KEY_SUBTITLE_MODE = "subtitle_mode"
        const val KEY_AUTOPLAY_NEXT = "autoplay_next"
        const val KEY_DEFAULT_QUALITY = "default_quality_bps"
        const val KEY_PROFILE_ID = "profile_id"
        const val KEY_PROFILE_NAME = "profile_name"
        const val KEY_PROFILE_KIND = "profile_kind"
        const val KEY_PROFILE_COLOR = "profile_color"
        const val KEY_PROFILE_AVATAR = "profile_avatar"
        const val KEY_DOWNLOAD_CELLULAR = "download_cellular"
        const val KEY_ENTITLED_AT = "entitlement_checked_at"

        // Former base URLs; a saved base URL matching one is removed in `init`.
        val LEGACY_BASE_URLS: Set<String> = setOf(
            "https://broker-app.example",
            "https://streamsite.example",
            "https://www.streamsite.example",
        )

        // A measured bandwidth reading older than this is treated as absent.
        private const val BANDWIDTH_FRESHNESS_MS = 24L * 60L * 60L * 1000L
    }
}
