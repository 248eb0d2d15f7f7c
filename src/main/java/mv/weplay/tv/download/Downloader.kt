package mv.weplay.tv.download

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import okhttp3.Call
import okhttp3.Request

class Downloader(
    private val context: Context,
    private val store: DownloadStore,
    private val api: Api
) {
    /**
     * Read by run, networkAcceptable and waitingSentence.
     */
    var wifiOnly: Boolean = true

    /**
     * How much this box may keep on disk, in bytes. The sum of every saved
     * file is checked against it before a download starts.
     */
    var ceilingBytes: Long = DEFAULT_CEILING

    /**
     * Shared by run and fetchSubtitle. fetchSubtitle derives a copy with a longer read timeout.
     */
    private val client = api.newCallClient()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** True when the active link is unmetered (Wi-Fi / Ethernet style). */
    fun isUnmetered(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /**
     * True when the active network has validated internet access, and is
     * unmetered as well when [wifiOnly] is set.
     */
    fun networkAcceptable(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) return false
        if (wifiOnly && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false
        return true
    }

    /** Short, plain-language sentence the Pause badge shows. */
    fun waitingSentence(): String =
        if (wifiOnly) DownloadRecord.WAITING_FOR_WIFI else DownloadRecord.WAITING_FOR_NETWORK

    /**
     * True as soon as the network proves unacceptable during a brief settle
     * window of checks half a second apart, or if it is unacceptable at the end.
     */
    private fun networkWentAway(): Boolean {
        var checks = 0
        while (checks < NETWORK_SETTLE_CHECKS) {
            if (!networkAcceptable()) return true
            Thread.sleep(NETWORK_SETTLE_STEP_MS)
            checks++
        }
        // Six checks of 500 ms each, so the thread blocks for about three seconds before this last
        // check.
        return !networkAcceptable()
    }

    /**
     * If this download would push the device past its ceiling — or past the
     * room the device reports free — returns the sentence the screen shows
     * instead; otherwise null. Checked against what every saved file
     * occupies according to the store.
     */
    fun refusalFor(sizeBytes: Long): String? {
        // An unknown or zero size is never refused.
        if (sizeBytes <= 0L) return null
        // Example: 19.5 GiB used plus a 1 GiB file exceeds the 20 GiB default, so the download is
        // refused.
        if (store.bytesUsed() + sizeBytes > ceilingBytes) {
            return "Not enough room in downloads. Remove something first."
        }
        // An unknown free figure is not grounds to refuse: a phone whose system
        // declines to answer must still be able to take a download.
        val free = runCatching { store.dir.usableSpace }.getOrDefault(Long.MAX_VALUE)
        // Example: 600 MiB free and a 200 MiB file gives 200 + 500 > 600, so the download is
        // refused.
        if (sizeBytes + FREE_SPACE_MARGIN > free) {
            return "Not enough space on this device."
        }
        return null
    }

    /**
     * Downloads [url] for [record] into the store, resuming from whatever already
     * sits on disk. Updates the store as it goes.
     */
    suspend fun run(record: DownloadRecord, url: String): Unit = withContext(Dispatchers.IO) {
        val file = store.fileFor(record)
        var current = record.copy(state = DownloadState.RUNNING, error = null, waitingForNetwork = false)
        store.put(current)

        // The watcher holds the current remote Call and cancels it as soon as
        // this coroutine is cancelled, instead of waiting for the copy loop to
        // reach its next isActive check.
        val inFlightCall = AtomicReference<Call?>(null)
        // UNDISPATCHED runs the watcher up to awaitCancellation before the first request. As a
        // child of this scope it is cancelled along with it, and its finally cancels whichever
        // Call is held.
        val cancelWatcher: Job = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                inFlightCall.get()?.cancel()
            }
        }
        try {
            // Only the metered flag is checked here. Validation is checked only after an IO
            // failure, in networkWentAway().
            if (wifiOnly && !isUnmetered()) {
                current = current.copy(
                    state = DownloadState.PAUSED, error = DownloadRecord.WAITING_FOR_WIFI, waitingForNetwork = true
                )
                // Returns before any request, so a partial file stays as it is.
                store.put(current); return@withContext
            }

            // The resume offset is whatever length already sits on disk.
            var start = if (file.exists()) file.length() else 0L
            // A file already at the declared size on disk is accepted as
            // finished instead of being requested again.
            if (record.sizeBytes > 0 && start >= record.sizeBytes) {
                current = current.copy(bytesDone = start, state = DownloadState.DONE, error = null)
                store.put(current); return@withContext
            }

            // One re-resolve on a fresh link when the first answer says the
            // link is no longer good (401, 403, 404 or 410).
            var attempt = 0
            var target = url
            while (true) {
                attempt++
                val request = Request.Builder().url(target).apply {
                    // Asks for everything from byte start to the end, e.g. "bytes=1000-".
                    if (start > 0) header("Range", "bytes=$start-")
                }.build()

                val call = client.newCall(request)
                // Stored before execute so the watcher can abort this request while it blocks. The
                // aborted request throws an IOException, which the Exception handler turns back
                // into a pause.
                inFlightCall.set(call)
                // Checked before the blocking call, so a cancellation that has
                // already landed never opens a new request.
                if (!isActive) throw CancellationException()
                val response = call.execute()
                val code = response.code

                // 416: the file may already hold every byte the server can serve.
                // It counts as finished when it reaches the declared size or the
                // Content-Range total; otherwise the download fails with the code.
                if (code == 416 && start > 0) {
                    val total = response.header("Content-Range")
                        ?.substringAfter("*/", "")?.trim()?.toLongOrNull()
                    response.close()
                    val whole = !((record.sizeBytes <= 0 || start < record.sizeBytes) &&
                            (total == null || total <= 0 || start < total))
                    if (whole) {
                        current =
                            current.copy(bytesDone = start, state = DownloadState.DONE, error = null)
                        store.put(current)
                    } else current = current.copy(
                        state = DownloadState.FAILED, error = "Download failed ($code).",
                    ).also { store.put(it) }
                    return@withContext
                }
                // Only the first attempt renews. A second 401, 403, 404 or 410 falls through to
                // the generic failure below.
                if ((code == 401 || code == 403 || code == 404 || code == 410) && attempt == 1) {
                    response.close()
                    val fresh = renewUrl(record) ?: run {
                        current = current.copy(
                            state = DownloadState.FAILED,
                            error = "That link expired. Try downloading again."
                        ); store.put(current); return@withContext
                    }
                    target = fresh
                    continue
                }

                if (!response.isSuccessful) {
                    response.close()
                    current = current.copy(state = DownloadState.FAILED, error = "Download failed ($code).")
                    store.put(current); return@withContext
                }

                // 200 instead of 206 means the server ignored the Range header —
                // restart from byte zero rather than splicing a whole file onto a part.
                if (start > 0 && code != 206) {
                    // Writing then starts at byte zero, over the bytes already in the file.
                    start = 0L
                }

                val body = response.body ?: run {
                    response.close(); current = current.copy(state = DownloadState.FAILED, error = "Download failed.")
                    store.put(current); return@withContext
                }
                // The declared size wins when known; otherwise the body length
                // plus the resume offset, when the body reports one.
                val total = when {
                    record.sizeBytes > 0 -> record.sizeBytes
                    // When resuming, the body holds only the remainder. Example: start 4000 with
                    // contentLength 6000 gives 10000.
                    body.contentLength() > 0 -> start + body.contentLength()
                    else -> 0L
                }
                // A size learned from the response is kept in the record.
                if (total > 0 && total != current.sizeBytes) current = current.copy(sizeBytes = total)

                var done = start
                var lastReport = 0L
                RandomAccessFile(file, "rw").use { raf ->
                    raf.seek(done)
                    body.byteStream().use { input ->
                        val buf = ByteArray(BUFFER)
                        while (true) {
                            // Checked once per buffer, so a cancellation stops the copy within one
                            // read.
                            if (!isActive) throw CancellationException()
                            val read = input.read(buf)
                            if (read <= 0) break
                            raf.write(buf, 0, read)
                            done += read
                            // Progress is stored only after more than 2 MiB since the last report,
                            // which takes at least 17 full 128 KiB reads. lastReport starts at 0,
                            // so a resume past 2 MiB reports on its first read.
                            if (done - lastReport > REPORT_EVERY) {
                                lastReport = done
                                current = current.copy(bytesDone = done, state = DownloadState.RUNNING)
                                store.put(current)
                            }
                        }
                    }
                }
                response.close()
                current = current.copy(bytesDone = done, state = DownloadState.DONE, error = null)
                store.put(current); return@withContext
            }
        } catch (e: ApiException) {
            current = current.copy(state = DownloadState.FAILED, error = e.message)
            store.put(current)
        } catch (e: CancellationException) {
            // Cancelled: record the download as paused and keep the partial file.
            markPaused(record, file, current)
            // Rethrown after the pause is stored so the caller still sees the cancellation.
            throw CancellationException()
        } catch (e: Exception) {
            // An exception caused by cancellation is still cancellation once
            // the coroutine is no longer active.
            if (!isActive) {
                markPaused(record, file, current)
                throw CancellationException()
            }
            // A connection that drops mid-stream lands here too. If the network
            // went away, keep the partial file and wait for it to come back;
            // otherwise report a failure, so a broken server on a healthy
            // network does not sit at "Waiting" forever.
            val waiting = networkWentAway()
            // Checked again after networkWentAway(), which can sleep for up to
            // three seconds; a pause or remove may land meanwhile.
            if (!isActive) {
                markPaused(record, file, current)
                throw CancellationException()
            }
            // The file length on disk is preferred, because progress in the store lags by up to 2
            // MiB.
            val partial = if (file.exists()) file.length() else current.bytesDone
            if (waiting) {
                current = current.copy(
                    bytesDone = partial, state = DownloadState.PAUSED,
                    error = waitingSentence(), waitingForNetwork = true
                )
                store.put(current)
            } else {
                current = current.copy(
                    bytesDone = partial, state = DownloadState.FAILED,
                    error = "Download stopped. Check the connection and try again."
                )
                store.put(current)
            }
        } finally {
            // Released on every path so the watcher does not stay parked on
            // awaitCancellation.
            cancelWatcher.cancel()
        }
    }

    /**
     * Resolves a fresh download URL, which comes back either as a full address
     * or as a bare path. A null return means there is nothing to retry with.
     */
    private suspend fun renewUrl(record: DownloadRecord): String? = try {
        val resolved = api.renewDownload(record.itemId, record.variant)
        when {
            resolved.url != null -> resolved.url
            // A null url with a blank path leaves nothing to build an address from.
            resolved.path.isBlank() -> null
            else -> {
                val token = api.playbackToken()
                "${token.serverUrl}${resolved.path}?api_key=${Api.enc(token.token)}"
            }
        }
    } catch (e: Throwable) {
        // A pause or remove during the renewal stays a cancellation, so the run stores it as paused.
        if (e is CancellationException) throw e
        null
    }

    /**
     * Marks the download paused. The stored record wins, with bytesDone taken
     * from [target] on disk; [current] is the fallback when the store has none.
     */
    private fun markPaused(record: DownloadRecord, target: File, current: DownloadRecord) {
        // The stored record is the base, so fields changed in the store since this run began are
        // kept. bytesDone is 0 when the file is gone.
        val recorded = store.find(record.itemId, record.variant)
        val paused = recorded?.copy(
            state = DownloadState.PAUSED,
            waitingForNetwork = false,
            bytesDone = if (target.exists()) target.length() else 0L,
        ) ?: current.copy(state = DownloadState.PAUSED, waitingForNetwork = false)
        store.put(paused)
    }

    /**
     * Fetches the English full subtitle track from /api/subs and saves it next
     * to the download as a .vtt file. Returns its path, or null when none
     * could be fetched.
     */
    suspend fun fetchSubtitle(record: DownloadRecord, serverHost: String): String? = withContext(Dispatchers.IO) {
        runCatching {
            val url = "${api.baseUrl}/api/subs/${Api.enc(serverHost)}/${Api.enc(record.itemId)}" +
                "?lang=eng&kind=full"
            // A longer read timeout than the download client's: producing a
            // full subtitle track can take the server a while.
            val call = client.newBuilder()
                .readTimeout(75, TimeUnit.SECONDS)
                .build()
                .newCall(Request.Builder().url(url).build())
            call.execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@withContext null
                // Each '#' in the key becomes '_' in the file name.
                val file = File(store.dir, record.key.replace('#', '_') + ".vtt")
                file.writeText(body)
                file.absolutePath
            }
        }.getOrNull()
    }

    companion object {
        /** Default download ceiling, 20 GiB. */
        const val DEFAULT_CEILING = 20L * 1024 * 1024 * 1024

        /** Room left free on the device after the file itself. */
        private const val FREE_SPACE_MARGIN = 500L * 1024 * 1024

        private const val BUFFER = 128 * 1024
        /**
         * 2 MiB.
         */
        private const val REPORT_EVERY = 2L * 1024 * 1024
        /** Settle window after IO drops, to ride out transient validation flaps. */
        private const val NETWORK_SETTLE_CHECKS = 6
        /**
         * Six steps of this length make a three-second window.
         */
        private const val NETWORK_SETTLE_STEP_MS = 500L
    }
}
