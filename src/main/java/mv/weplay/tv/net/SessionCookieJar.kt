package mv.weplay.tv.net

import mv.weplay.tv.data.Prefs
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Owns the broker session cookie. We parse the `weplay_session` cookie
 * out of responses and store the value, then attach it to our own
 * requests. Scoped to the broker host so it is not sent to other hosts.
 */
internal class SessionCookieJar(private val prefs: Prefs) : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            // Only the broker sets or clears its session; a cookie of that name from another host
            // is ignored.
            if (!isBrokerHost(prefs, url)) return
            for (c in cookies) {
                if (c.name == COOKIE_NAME) {
                    // An empty or already-expired cookie clears the stored value. OkHttp gives
                    // cookies without an expiry a far-future expiresAt, so those are kept.
                    prefs.sessionCookie =
                        if (c.value.isEmpty() || c.expiresAt <= System.currentTimeMillis()) null
                        else c.value
                }
            }
        }

        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            // This check runs on every request, so the value is attached only where isBrokerHost
            // accepts the URL.
            if (!isBrokerHost(prefs, url)) return emptyList()
            val value = prefs.sessionCookie ?: return emptyList()
            // Rebuilt per request with the request host and path "/", so it matches every path on
            // that host.
            return listOf(
                Cookie.Builder()
                    .name(COOKIE_NAME)
                    .value(value)
                    .domain(url.host)
                    .path("/")
                    .build(),
            )
        }

        private companion object {
            const val COOKIE_NAME = "weplay_session"
        }
    }
