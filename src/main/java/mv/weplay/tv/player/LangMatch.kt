package mv.weplay.tv.player

/**
 * Canonical form for a language tag. Reduces region variants to the base language ("en-US" and
 * "en" compare equal) and maps ISO 639-2 codes onto 639-1 codes; unmapped codes pass through
 * unchanged.
 */
fun normalizeLang(raw: String?): String? {
    // Null gives null; a blank tag or one starting with '-' leaves an empty base and also gives
    // null.
    val lower = raw?.trim()?.lowercase() ?: return null
    // Only the text before the first '-' is mapped, so "eng-GB" becomes "en"; underscores are not
    // split, so "en_US" passes through whole.
    return lower.substringBefore('-').ifEmpty { null }?.let {
        when (it) {
            "eng" -> "en"
            "spa" -> "es"
            "fra", "fre" -> "fr"
            "ger", "deu" -> "de"
            "ita" -> "it"
            "por" -> "pt"
            "rus" -> "ru"
            "ara" -> "ar"
            "hin" -> "hi"
            "jpn" -> "ja"
            "kor" -> "ko"
            "zho", "chi", "cmn", "yue" -> "zh"
            "ben" -> "bn"
            "div", "dhi" -> "dv"
            "mal" -> "ml"
            "may", "msa" -> "ms"
            "nep" -> "ne"
            "sin" -> "si"
            "tam" -> "ta"
            "tel" -> "te"
            "tur" -> "tr"
            "urd" -> "ur"
            "tha" -> "th"
            "vie" -> "vi"
            "ind" -> "id"
            "jpn-jp" -> "ja"
            "fas", "per" -> "fa"
            "fil", "tgl" -> "tl"
            else -> it
        }
    }
}
