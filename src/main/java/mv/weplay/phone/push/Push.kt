/*
 * Registers the device's push token with the server through a provider that the host sets into
 * Push.source. register asks that provider for a token and returns quietly when there is no
 * provider or no token. Otherwise it passes the token to Api.registerPush.
 */
package mv.weplay.phone.push

import android.content.Context
import kotlinx.coroutines.CancellationException
import mv.weplay.tv.net.Api

/** Where the device's push token comes from: the push provider's SDK, handed in by the host. */
fun interface PushTokenSource {
    suspend fun token(context: Context): String?
}

/** Registers the device's push token with the WePlay server once signed in. */
object Push {
    /** The push provider; without one there is no token and nothing is registered. */
    @Volatile
    var source: PushTokenSource? = null

    /** Hands the token to [Api.registerPush]; every failure is swallowed, as push is best-effort. */
    suspend fun register(context: Context, api: Api) {
        try {
            val token = source?.token(context) ?: return
            api.registerPush(token)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; only other exceptions
            // are dropped.
            throw e
        } catch (e: Exception) {
            // A failed registration is retried at the next sign-in.
        }
    }
}
