package mv.weplay.phone.ui

import mv.weplay.tv.download.DownloadRecord

/** Looks up the content type of the download at a list index. */
class DownloadsItemsContentType(
    private val contentType: (DownloadRecord) -> Any?,
    private val items: List<DownloadRecord>,
) : (Int) -> Any? {
    /**
     * Indexes the list given at construction; an index outside it throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
