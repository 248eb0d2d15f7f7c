package mv.weplay.phone.ui

import mv.weplay.tv.download.DownloadRecord

/** Looks up the key of the download at a list index. */
class DownloadsItemsKey(
    private val key: (DownloadRecord) -> Any?,
    private val items: List<DownloadRecord>,
) : (Int) -> Any? {
    /**
     * Indexes the list given at construction; an index outside it throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
