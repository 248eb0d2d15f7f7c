package mv.weplay.tv.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Whether the active network reports `NET_CAPABILITY_INTERNET`. Lenient: when
 * no [ConnectivityManager] is available, says `true`; with no active network,
 * says `false`.
 */
fun isDeviceOnline(context: Context): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: return true
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
    return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}

/**
 * Waits up to [waitMs] for internet to come back: returns `true` once a network
 * with validated internet shows up after the device was (or went) offline,
 * `false` on timeout or when no [ConnectivityManager] is available.
 */
suspend fun delayUnlessBackOnline(context: Context, waitMs: Long): Boolean {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        ?: run { delay(waitMs); return false }
    val back = CompletableDeferred<Unit>()
    // True when already offline. Otherwise an internet network must be lost first, so callbacks
    // for the current connection don't count as a return.
    val seenLoss = AtomicBoolean(!isDeviceOnline(context))
    val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Null capabilities, including a failed lookup, never complete the wait.
            val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
            judge(seenLoss, back, caps)
        }
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) =
            judge(seenLoss, back, networkCapabilities)
        override fun onLost(network: Network) { seenLoss.set(true) }
    }
    // A failed registration is swallowed; the wait then simply runs until timeout and returns
    // false.
    val registered = runCatching {
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            callback
        )
    }.isSuccess
    try {
        return withTimeoutOrNull(waitMs) { back.await() } != null
    } finally {
        // In finally so that timeout and cancellation also unregister; skipped when registration
        // failed.
        if (registered) runCatching { cm.unregisterNetworkCallback(callback) }
    }
}

// Completes [back] once the device had been offline and the network now has
// internet that the system has validated.
private fun judge(seenLoss: AtomicBoolean, back: CompletableDeferred<Unit>, caps: NetworkCapabilities?) {
    // Repeated callbacks may call this again; completing an already completed deferred has no
    // effect.
    if (caps != null && seenLoss.get() &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    ) back.complete(Unit)
}
