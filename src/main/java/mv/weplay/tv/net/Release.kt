package mv.weplay.tv.net

data class Release(val versionCode: Long, val apkUrl: String)
