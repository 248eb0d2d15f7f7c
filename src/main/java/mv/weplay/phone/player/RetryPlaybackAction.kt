/*
 * Captures the scope, API, item id and seven MutableStates so retryPlayback can run later as a
 * no-argument retry callback. Each MutableState is held by reference. retryPlayback therefore sees
 * the values current when invoke runs rather than at construction, and its writes reach the screen
 * that owns those states.
 */
package mv.weplay.phone.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.net.Api

/** Phone [PlayerScreen] retry callback; the body is the top-level [retryPlayback]. */
class RetryPlaybackAction(
    private val scope: CoroutineScope,
    private val error: MutableState<String?>,
    private val audioIndex: MutableState<Int?>,
    private val api: Api,
    private val itemId: String,
    private val initTicks: MutableState<Long>,
    private val pendingAutoSync: MutableState<Boolean>,
    private val was: MutableState<String?>,
    private val attempt: MutableState<Int>,
    private val switching: MutableState<Boolean>,
) : () -> Unit {

    /**
     * error and was are both MutableState<String?>, so a swapped pair still compiles; the order
     * must match retryPlayback's parameters exactly.
     */
    override fun invoke() {
        retryPlayback(scope, error, audioIndex, api, itemId, initTicks, pendingAutoSync, was, attempt, switching)
    }
}
