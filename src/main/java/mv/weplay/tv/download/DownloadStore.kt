package mv.weplay.tv.download

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import java.io.File
import java.io.FileOutputStream

/**
 * The on-disk download store: a `downloads` directory in the app's external files dir (or the
 * internal files dir when there is none) holding each video file and a single `index.json`
 * listing every record.
 *
 * Layout:
 *   <app files>/downloads/
 *     index.json
 *     movie-123_1080p.bin                · the video bytes
 *
 * The index is a plain JSON array. It is written to a temp file first and then renamed over
 * the index.
 */
class DownloadStore(context: Context) {

    val dir: File = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads").apply { mkdirs() }

    private val indexFile = File(dir, "index.json")
    private val _items = MutableStateFlow<List<DownloadRecord>>(emptyList())
    val items: StateFlow<List<DownloadRecord>> = _items

    init {
        _items.value = read()
    }

    /** File holding a record's video bytes. */
    fun fileFor(record: DownloadRecord): File = File(dir, record.key.replace('#', '_') + ".bin")

    /**
     * Compares full keys, so a null variant finds an "original" record.
     */
    fun find(itemId: String, variant: String?): DownloadRecord? =
        _items.value.firstOrNull { it.key == DownloadRecord.keyOf(itemId, variant) }

    /**
     * Any variant counts. When several are DONE, the most recently added wins, because the list is
     * kept newest-first.
     */
    fun completedFor(itemId: String): DownloadRecord? =
        _items.value.firstOrNull { it.itemId == itemId && it.state == DownloadState.DONE }

    /**
     * Serializes read-modify-write of the list with the index write.
     */
    @Synchronized
    fun put(record: DownloadRecord) {
        // Replaces any record with the same key, then restores newest-first order.
        _items.value = (_items.value.filterNot { it.key == record.key } + record)
            .sortedByDescending { it.addedAt }
        write()
    }

    @Synchronized
    fun remove(record: DownloadRecord) {
        // Delete failures are ignored, and the record leaves the index either way.
        runCatching { fileFor(record).delete() }
        record.subtitlePath?.let { runCatching { File(it).delete() } }
        _items.value = _items.value.filterNot { it.key == record.key }
        write()
    }

    /** Sum of the downloaded bytes of all records. */
    fun bytesUsed(): Long = _items.value.sumOf { it.bytesDone }

    /**
     * Any parse or I/O error yields an empty list, as if no index existed.
     */
    private fun read(): List<DownloadRecord> = try {
        if (!indexFile.exists()) emptyList() else {
            val arr = JSONArray(indexFile.readText())
            buildList {
                // Array entries that are not objects are skipped.
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(DownloadRecord.from(it)) }
            }
        }
        // A finished record whose file is gone is dropped.
            .filterNot { it.state == DownloadState.DONE && !fileFor(it).exists() }
            .sortedByDescending { it.addedAt }
    } catch (_: Throwable) {
        emptyList()
    }

    private fun write() {
        try {
            val arr = JSONArray()
            _items.value.forEach { arr.put(it.toJson()) }
            // The temp file is synced before the rename, so a crash mid-write leaves the previous
            // index whole.
            val tmp = File(dir, "index.json.tmp")
            tmp.outputStream().use { out ->
                out.write(arr.toString().toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            if (!tmp.renameTo(indexFile)) {
                // Fall back to writing the index directly when the rename fails.
                indexFile.writeText(arr.toString())
                tmp.delete()
            }
        } catch (_: Throwable) {
            // A failed index write is ignored.
        }
    }
}
