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
internal class TabsAuthProblem(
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
     * Two String parameters, matching the declared arity of 2. They reach appRootOnAuthProblem
     * exactly as received, with no filtering.
     */
    override fun invoke(code: String, message: String) {
        // The order is the eight captured values as listed in the signature string, then code and
        // message. A change to the target's parameters needs the same change in that string.
        appRootOnAuthProblem(scope, prefs, stack, screen, retained, api, profile, user, code, message)
    }
}
