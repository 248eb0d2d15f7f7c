package mv.weplay.phone.ui

/** A selectable sub-mode chip: display label and mode value. */
internal data class SubtitleModeChoice(val label: String, val mode: String)
