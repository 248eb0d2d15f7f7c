package mv.weplay.tv.net

/**
 * One online English subtitle option.
 */
data class OnlineSubtitleOption(
    val id: String,
    val kind: String, // e.g. "sdh" or "forced"
    val ai: Boolean,
    val cues: Int,
    val release: String?,
    val matchesOurFile: Boolean,
    val exact: Boolean,
) {
    /** Display label; forced tracks say they cover foreign parts only. */
    val title: String get() = if (kind == "forced") "English — foreign parts only" else "English"

    /** The tag row: EXACT, SDH and AI where they apply. */
    val tags: List<String>
        get() = buildList {
            // Tags keep this fixed order. A forced kind adds no tag, because its title already
            // says so.
            if (exact) add("EXACT")
            if (kind == "sdh") add("SDH")
            if (ai) add("AI")
        }

    /** The release and cue count detail line; "Online" with neither. */
    val detail: String
        get() = listOfNotNull(
            release?.takeIf { it.isNotBlank() },
            cues.takeIf { it > 0 }?.let { "%,d lines".format(it) },
        ).joinToString(" · ").ifEmpty { "Online" }
}
