/*
 * Holds the AppRoot state needed to handle an auth problem and, when called with a code and
 * message, hands all of it to appRootOnAuthProblem. The eight constructor values are kept as
 * fields, and FunctionReferenceImpl gets arity 2, the target's name and a JVM signature string
 * listing the same parameters.
 */
package mv.weplay.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import kotlinx.coroutines.CoroutineScope
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Profile
import mv.weplay.tv.net.User

/** Reference to AppRoot's `onAuthProblem`, carrying the state it works on. */
internal class DetailAuthProblem(
    internal val scope: CoroutineScope,
    internal val prefs: Prefs,
    internal val stack: MutableState<List<Screen>>,
    internal val screen: MutableState<Screen>,
    internal val retained: SaveableStateHolder,
    internal val api: Api,
    internal val profile: MutableState<Profile?>,
    internal val user: MutableState<User?>,
) : FunctionReferenceImpl(2, Intrinsics.Kotlin::class.java, "onAuthProblem", "AppRoot\$onAuthProblem(Lkotlinx/coroutines/CoroutineScope;Lmv/weplay/tv/data/Prefs;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/saveable/SaveableStateHolder;Lmv/weplay/tv/net/Api;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Ljava/lang/String;Ljava/lang/String;)V", 0),
    Function2<String, String, Any?> {

    /**
     * Takes only the two strings, so callers need not know the captured state; the Unit result
     * satisfies Function2's Any? type.
     */
    override fun invoke(code: String, message: String) {
        // Argument order must match the signature string: captured values first, then code and
        // message.
        appRootOnAuthProblem(scope, prefs, stack, screen, retained, api, profile, user, code, message)
    }
}
