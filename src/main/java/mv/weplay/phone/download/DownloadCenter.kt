package mv.weplay.phone.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.download.DownloadRecord
import mv.weplay.tv.download.DownloadState
import mv.weplay.tv.download.DownloadStore
import mv.weplay.tv.download.Downloader
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException

/**
 * App-scoped owner of the download pipeline. The [DownloadStore] and [Downloader] are process-wide
 * (not tied to any screen) so queued downloads keep going when the user leaves the screen that
 * started them; the foreground service keeps the process alive in the background, and this drains
 * the queue.
 *
 * One download runs at a time on a single IO job.
 */
object DownloadCenter {

    /** Bumped on every enqueue. */
    private val _startedTicks = MutableStateFlow(0)
    val startedTicks: StateFlow<Int> = _startedTicks

    /** True while the worker is actively draining the queue. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private var store: DownloadStore? = null

    /** Returned by [items] until the pipeline is attached. */
    private val empty = MutableStateFlow<List<DownloadRecord>>(emptyList())

    private var appContext: Context? = null
    private var api: Api? = null
    private var prefs: Prefs? = null
    private var downloader: Downloader? = null

    /** Resolved source URLs per record key, so the drain doesn't have to renew the grant. */
    private val pending = mutableMapOf<String, String>()

    /** Per-record server host, kept only until the sidecar subtitle is fetched. */
    private val pendingHost = mutableMapOf<String, String?>()

    private var pump: Job? = null

    /**
     * App-lifetime scope for the pipeline. SupervisorJob so one failed download can't cancel the rest.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Storage ceiling for downloads. */
    val storageCeiling: Long
        get() = Downloader.DEFAULT_CEILING

    /** How long the user can go without the backend re-proving entitlement before offline play stops. */
    private const val OFFLINE_GRACE_MS = 7L * 24 * 60 * 60 * 1000

    val items: StateFlow<List<DownloadRecord>>
        get() = store?.items ?: empty

    /**
     * Wire the pipeline once the app has its Api and Prefs. Later calls only re-apply the cellular
     * setting and lift network holds.
     */
    @Synchronized
    fun attach(context: Context, api: Api, prefs: Prefs) {
        // Every call after the first ignores its context, api and prefs arguments.
        if (appContext != null) {
            // Already attached — only re-apply the cellular setting.
            downloader?.wifiOnly = !prefs.downloadOnCellular
            resumeNetworkWaiters()
            return
        }
        val ctx = context.applicationContext
        appContext = ctx
        this.api = api
        this.prefs = prefs
        val store = DownloadStore(ctx)
        this.store = store
        val dl = Downloader(ctx, store, api)
        dl.wifiOnly = !prefs.downloadOnCellular
        downloader = dl
        // A process death mid-transfer leaves a row stuck RUNNING; re-queue so the drain resumes it.
        store.items.value
            .filter { it.state == DownloadState.RUNNING }
            .forEach { store.put(it.copy(state = DownloadState.QUEUED)) }
        // Keep a connectivity callback registered only while some row waits for the network, so it
        // resumes as soon as an acceptable network is back.
        scope.launch {
            // Only changes in whether any row is held reach watchNetwork. The first value
            // registers the callback at once if a held row survived a restart.
            store.items.map { list -> list.any { it.isNetworkWait } }.distinctUntilChanged().collect { hadHeldItems ->
                watchNetwork(hadHeldItems)
            }
        }
        // Rows held before the restart are released now if the network is already acceptable.
        resumeNetworkWaiters()
        // Rows still held need the service running, because the drain that would start it won't
        // pick them up; so do the queued rows the drain below resumes.
        if (store.items.value.any { it.isNetworkWait || it.state == DownloadState.QUEUED }) DownloadForegroundService.start(ctx)
        // Resume any QUEUED work a death left behind.
        pumpIfNeeded()
    }

    /** A held item: parked and waiting only for an acceptable network. */
    private val DownloadRecord.isNetworkWait: Boolean
        get() = state == DownloadState.PAUSED && waitingForNetwork

    /**
     * Lift "Waiting for Wi-Fi" holds the moment the network is acceptable again, and (re)start the
     * drain/service that carries them. Safe to call on any network-ish event; cheap when idle.
     */
    fun resumeNetworkWaiters() {
        val store = this.store ?: return
        val dl = downloader ?: return
        val waiting = store.items.value.filter { it.isNetworkWait }
        if (waiting.isNotEmpty() && dl.networkAcceptable()) {
            waiting.forEach {
                store.put(it.copy(state = DownloadState.QUEUED, error = null, waitingForNetwork = false))
            }
            appContext?.let { DownloadForegroundService.start(it) }
            pumpIfNeeded()
        }
    }

    private var networkWatch: ConnectivityManager.NetworkCallback? = null

    /** Register/drop the connectivity callback as the held-item set gains or loses its first/last row. */
    private fun watchNetwork(waiting: Boolean) {
        val ctx = appContext ?: return
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return
        if (waiting) {
            if (networkWatch != null) return
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Both callbacks hand off to the main-bound scope instead of acting on the
                // callback's own thread.
                override fun onAvailable(network: Network) { scope.launch { resumeNetworkWaiters() } }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    scope.launch { resumeNetworkWaiters() }
                }
            }
            // If registration throws, networkWatch stays null, so a later gain of held rows tries
            // again.
            runCatching {
                // From API 24 this follows the default network the system actually uses. Earlier
                // versions listen for any network with the internet capability.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    cm.registerDefaultNetworkCallback(cb)
                } else {
                    cm.registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), cb)
                }
            }.onSuccess { networkWatch = cb }
        } else {
            // Unregistering failures are ignored, and the handle is cleared either way.
            networkWatch?.let { runCatching { cm.unregisterNetworkCallback(it) } }
            networkWatch = null
        }
    }

    /** Flip cellular on/off: persists the choice, re-gates the worker, and resumes if now allowed. */
    fun setCellularAllowed(allowed: Boolean) {
        prefs?.downloadOnCellular = allowed
        downloader?.wifiOnly = !allowed
        // Turning it on releases any held items immediately; turning it off parks the next pickup.
        resumeNetworkWaiters()
        // Queued rows that were never held still need a drain once cellular is allowed.
        if (allowed) pumpIfNeeded()
    }

    /**
     * This reads false until attach supplies prefs.
     */
    fun cellularAllowed(): Boolean = prefs?.downloadOnCellular ?: false

    /** Non-null reason when a file of this size can't be accepted right now. */
    fun refusalFor(sizeBytes: Long): String? = downloader?.refusalFor(sizeBytes)

    fun find(itemId: String, variant: String?): DownloadRecord? = store?.find(itemId, variant)

    /** Where a record's file lives on disk. */
    fun fileFor(record: DownloadRecord): File? = store?.fileFor(record)

    /** A finished download of [itemId], if any. */
    fun completedFor(itemId: String): DownloadRecord? = store?.completedFor(itemId)

    /**
     * Queue a download and kick the drain. [url] is the already-resolved source. [serverHost], when
     * given, is where a sidecar subtitle is fetched from once the download finishes.
     */
    fun enqueue(
        itemId: String,
        variant: String?,
        title: String,
        subtitle: String?,
        fileName: String,
        sizeBytes: Long,
        posterUrl: String?,
        url: String,
        serverHost: String?,
    ) {
        val store = this.store ?: return
        val record = DownloadRecord(
            itemId, variant, title, subtitle, fileName, sizeBytes, 0L,
            DownloadState.QUEUED, null, posterUrl, null, System.currentTimeMillis(),
        )
        store.put(record)
        pending[record.key] = url
        pendingHost[record.key] = serverHost
        appContext?.let { DownloadForegroundService.start(it) }
        // Each enqueue produces a new value, so collectors see every start even when they arrive
        // back to back.
        _startedTicks.value += 1
        pumpIfNeeded()
    }

    /** User hit pause. If the row is the one transferring, cancel its job. */
    fun pause(record: DownloadRecord) {
        val store = this.store ?: return
        // Only the job is cancelled in this branch. The row is not rewritten to PAUSED here.
        if (running?.key == record.key) running?.job?.cancel()
        else store.put(record.copy(state = DownloadState.PAUSED, waitingForNetwork = false))
    }

    fun resume(record: DownloadRecord) {
        store?.put(record.copy(state = DownloadState.QUEUED, error = null, waitingForNetwork = false))
        appContext?.let { DownloadForegroundService.start(it) }
        pumpIfNeeded()
    }

    fun remove(record: DownloadRecord) {
        // The cancelled run stores the row as paused on its way out, so it is removed again once the run has ended.
        if (running?.key == record.key) running?.job?.run { cancel(); invokeOnCompletion { store?.remove(record) } }
        pending.remove(record.key)
        pendingHost.remove(record.key)
        store?.remove(record)
    }

    // MARK: Drain

    private class Running(val key: String, val job: Job)

    private var running: Running? = null

    @Synchronized
    private fun pumpIfNeeded() {
        // At most one drain job exists. The method is synchronized so two callers can't both see
        // no active pump and each launch one.
        if (pump?.isActive == true) return
        pump = scope.launch { drain() }
    }

    /** Pick the oldest QUEUED record, run it, repeat until nothing is queued. */
    private suspend fun drain() {
        val store = this.store ?: return
        val dl = downloader ?: return
        val api = this.api ?: return
        _busy.value = true
        try {
            while (true) {
                // Rows are served oldest first by addedAt. The loop ends only when no QUEUED row
                // is left.
                val record = store.items.value
                    .filter { it.state == DownloadState.QUEUED }
                    .minByOrNull { it.addedAt }
                    ?: break
                // A network gate isn't a failure: hold the row paused-with-reason until a good network
                // returns (the re-check runs in [resumeNetworkWaiters]).
                if (dl.wifiOnly && !dl.isUnmetered()) {
                    // The row is parked as PAUSED, so the next pass skips it. While the gate
                    // holds, every queued row is parked in turn and the drain then ends.
                    store.put(record.copy(
                        state = DownloadState.PAUSED, error = "Waiting for Wi-Fi", waitingForNetwork = true,
                    ))
                    continue
                }
                val key = record.key
                // A URL cached at enqueue is used on the first pickup only, since it is removed
                // after the attempt. Later runs of the same key renew the grant. Any exception in
                // renewing yields null and fails the row.
                val streamUrl: String? = pending[key] ?: runCatching {
                    // No cached URL: renew the grant; a path-only grant becomes a stream URL via a playback token.
                    val renewed = api.renewDownload(record.itemId, record.variant)
                    renewed.url ?: renewed.path.takeIf { it.isNotBlank() }?.let { relative ->
                        val stream = api.playbackToken()
                        stream.serverUrl + relative + "?api_key=" + Api.enc(stream.token)
                    }
                }.getOrNull()
                if (streamUrl == null) {
                    store.put(record.copy(state = DownloadState.FAILED, error = "Couldn’t start this download again."))
                    continue
                }
                // The transfer runs on IO while this loop stays on the main scope. It is recorded
                // in running so pause and remove can cancel it.
                val job = scope.launch(Dispatchers.IO) { dl.run(record, streamUrl) }
                running = Running(key, job)
                // Waiting here keeps exactly one transfer at a time. The next row is picked only
                // after this job completes or is cancelled.
                job.join()
                running = null
                pending.remove(key)
                // Fetch a sidecar subtitle for a finished download that has none yet.
                val finished = store.find(record.itemId, record.variant)
                if (finished != null && finished.state == DownloadState.DONE && finished.subtitlePath == null) {
                    val serverHost = pendingHost[key]
                    if (serverHost != null) {
                        val name = dl.fetchSubtitle(finished, serverHost)
                        if (name != null) {
                            // The record is re-read because the transfer may have rewritten it.
                            // The finished snapshot is used only if the row has disappeared
                            // meanwhile.
                            store.put(store.find(record.itemId, record.variant)?.copy(subtitlePath = name) ?: finished)
                        }
                    }
                }
                // The host is dropped after every attempt, whatever its outcome. A later run of
                // this key fetches no subtitle.
                pendingHost.remove(key)
            }
        } finally {
            // This is reset even when the drain is cancelled or throws.
            _busy.value = false
            // A held item isn't finished work — keep the service alive while any row waits for the
            // network. Only end it when nothing is held.
            if (store.items.value.none { it.isNetworkWait }) {
                appContext?.let { DownloadForegroundService.stop(it) }
            }
        }
    }

    // MARK: Entitlement → offline playback

    /** Offline playback is allowed only while the grace window since the last good entitlement check holds. */
    fun canPlayOffline(): Boolean {
        val checked = prefs?.entitlementCheckedAt ?: 0L
        // Zero means never checked or explicitly revoked, and offline play is refused.
        if (checked <= 0) return false
        // The window is inclusive. A check exactly seven days (604,800,000 ms) ago still allows
        // offline play.
        return System.currentTimeMillis() - checked <= OFFLINE_GRACE_MS
    }

    /**
     * Re-prove the library license. A reachable server with a valid license re-arms the on-device
     * grace window; a definitive "not entitled" clears it. Any failure leaves the last verdict so
     * already-downloaded videos keep playing offline.
     */
    suspend fun refreshEntitlement(): Boolean {
        // Before attach there is no Api, so the cached verdict is returned.
        val api = this.api ?: return canPlayOffline()
        return try {
            val summary = api.downloadsSummary()
            if (summary.entitled) {
                prefs?.entitlementCheckedAt = System.currentTimeMillis()
                true
            } else {
                // Server answered and said no license — drop offline access immediately.
                prefs?.entitlementCheckedAt = 0L
                false
            }
        } catch (e: ApiException) {
            // Server refused — ride the cached window.
            canPlayOffline()
        } catch (e: Exception) {
            // Offline / DNS / timeout — ride the cached window.
            canPlayOffline()
        }
    }

    /** Bytes the queue currently occupies (gauge). */
    fun bytesUsed(): Long = store?.bytesUsed() ?: 0L

    /** How many records are still in flight (running/queued), for a header badge. */
    fun activeCount(list: List<DownloadRecord>): Int =
        list.count { it.state == DownloadState.RUNNING || it.state == DownloadState.QUEUED }
}
