package mv.weplay.phone.ui

/** A quality option: its display label and bitrate cap in `bps`. */
internal data class QualityChoice(val label: String, val bps: Int)
