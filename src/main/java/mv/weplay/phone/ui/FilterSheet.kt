package mv.weplay.phone.ui

/** Which filter sheet is open. */
enum class FilterSheet { Year, Rating }
