package mv.weplay.phone.ui

/** Yields no value for any item; the list's default content type. */
val DownloadsItemsNoKey: (Any?) -> Any? = { _ -> null }
