/*
 * Turns WebVTT text into a list of SubCue entries timed in milliseconds. parse scans for timing
 * lines containing "-->", converts both sides with parseTimestamp, then joins the following
 * non-blank lines as the cue text.
 */
package mv.weplay.tv.net

/** Minimal WebVTT parser; markup tags are stripped from cue text. */
object Vtt {
    fun parse(input: String): List<SubCue> {
        val lines = input.replace("\r", "").split("\n")
        val out = ArrayList<SubCue>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if ("-->" in line) {
                val start = parseTimestamp(line.substringBefore("-->").trim())
                // Cue settings after the end time are dropped, so "00:05.000 align:start" yields
                // "00:05.000".
                val end = parseTimestamp(line.substringAfter("-->").trim()
                    .split(Regex("\\s+")).firstOrNull().orEmpty())
                i++
                val text = StringBuilder()
                while (i < lines.size && lines[i].isNotBlank()) {
                    if (text.isNotEmpty()) text.append('\n')
                    text.append(lines[i])
                    i++
                }
                val clean = text.toString().replace(Regex("<[^>]+>"), "").trim()
                // Cues whose text is empty once tags are removed, or whose end is not after their
                // start, are skipped.
                if (clean.isNotEmpty() && end > start) out.add(SubCue(start, end, clean))
            } else i++
        }
        return out
    }

    private fun parseTimestamp(ts: String): Long {
        val parts = ts.split(":")
        return when (parts.size) {
            // For example, "01:02:03.5" gives 3,600,000 + 120,000 + 3,500 = 3,723,500.
            3 -> (parts[0].toLongOrNull() ?: 0) * 3_600_000 +
                (parts[1].toLongOrNull() ?: 0) * 60_000 + secondsToMs(parts[2])
            2 -> (parts[0].toLongOrNull() ?: 0) * 60_000 + secondsToMs(parts[1])
            else -> secondsToMs(ts)
        }
    }

    /**
     * Unparsable parts count as 0.
     */
    private fun secondsToMs(s: String): Long =
        (s.trim().toDoubleOrNull() ?: 0.0).let { (it * 1000).toLong() }
}
