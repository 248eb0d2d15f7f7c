package mv.weplay.tv.download

/**
 * Where a download is in its lifecycle. Persisted by enum name — never rename.
 */
enum class DownloadState {
    QUEUED,
    RUNNING,

    /**
     * Paused. Records stored as `PAUSED` with the Wi-Fi wait message and no flag are read as
     * [DownloadRecord.waitingForNetwork].
     */
    PAUSED,
    DONE,
    /**
     * Also what from() gives for a stored name it does not know.
     */
    FAILED,
}
