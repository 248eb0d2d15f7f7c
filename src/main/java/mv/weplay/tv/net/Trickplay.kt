package mv.weplay.tv.net

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * BIF trickplay reader. Layout: magic(8), frame count (u32 at 12), frame interval ms
 * (u32 at 16), then from byte 64 an index of 8-byte entries whose second u32 is the
 * absolute offset of a frame image. Frames decode lazily into a small LRU.
 */
class Trickplay private constructor(
    private val data: ByteArray,
    val intervalMs: Long,
    private val offsets: IntArray, // length = frameCount + 1
) {
    /**
     * Access-ordered map that drops the least recently used bitmap once more than 24 are held.
     */
    private val cache = object : LinkedHashMap<Int, Bitmap>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Bitmap>?) = size > 24
    }

    val count: Int get() = offsets.size - 1

    fun frameAt(positionMs: Long): Bitmap? {
        if (count <= 0 || intervalMs <= 0) return null
        // For example, 25_000 ms at a 10_000 ms interval gives frame 2; the clamp maps negative
        // positions to the first frame and positions past the end to the last.
        val idx = (positionMs / intervalMs).toInt().coerceIn(0, count - 1)
        cache[idx]?.let { return it }
        val start = offsets[idx]
        val end = offsets[idx + 1]
        // Offsets come from the file, so non-increasing or out-of-buffer ranges are rejected
        // rather than decoded.
        if (start < 0 || end <= start || end > data.size) return null
        val bmp = BitmapFactory.decodeByteArray(data, start, end - start) ?: return null
        cache[idx] = bmp
        return bmp
    }

    companion object {
        private val MAGIC = byteArrayOf(0x89.toByte(), 'B'.code.toByte(), 'I'.code.toByte(),
            'F'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte(), 0x1A.toByte(), '\n'.code.toByte())

        fun parse(buf: ByteArray): Trickplay? {
            if (buf.size < 64) return null
            for (i in MAGIC.indices) if (buf[i] != MAGIC[i]) return null
            // Reads a little-endian unsigned 32-bit value into a Long, so a set top bit does not
            // make it negative.
            val u32 = { o: Int ->
                (buf[o].toLong() and 0xff) or ((buf[o + 1].toLong() and 0xff) shl 8) or
                    ((buf[o + 2].toLong() and 0xff) shl 16) or ((buf[o + 3].toLong() and 0xff) shl 24)
            }
            // Values of 2^31 and above wrap negative here and are rejected by the frameCount check
            // below.
            val frameCount = u32(12).toInt()
            val rawInterval = u32(16)
            // 0 means unset; fall back to 10 s.
            val intervalMs = if (rawInterval == 0L) 10_000L else rawInterval
            // The index needs frameCount + 1 entries of 8 bytes, for example 64 + 11 * 8 = 152
            // bytes for 10 frames. The 100_000 cap keeps this product within Int range.
            if (frameCount <= 0 || frameCount > 100_000 || buf.size < 64 + (frameCount + 1) * 8) return null
            // The second u32 of entry i sits at 64 + i * 8 + 4, and the extra entry marks where
            // the last frame ends.
            val offsets = IntArray(frameCount + 1) { i -> u32(68 + i * 8).toInt() }
            return Trickplay(buf, intervalMs, offsets)
        }
    }
}
