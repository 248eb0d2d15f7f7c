package mv.weplay.tv.net

data class Release(val versionCode: Long, val apkUrl: String)

/** Fetches the latest phone release from the backend. */
suspend fun releaseCheck(api: Api): Release? =
    api.latestRelease("phone")
