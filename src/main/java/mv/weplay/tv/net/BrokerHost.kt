package mv.weplay.tv.net

import mv.weplay.tv.data.Prefs
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** True when [url] is on the same host the user pointed WePlay at (the broker host). */
internal fun isBrokerHost(prefs: Prefs, url: HttpUrl): Boolean =
    (prefs.baseUrl.trim().toHttpUrlOrNull()?.host)?.equals(url.host, ignoreCase = true) == true
