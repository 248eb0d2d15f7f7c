// Stand-in for the push provider's SDK, which can't be had here: it hands Push a token for this
// install the way the provider would, so the registration with the WePlay server runs for real.
package mv.weplay.stub

import android.content.Context
import java.util.UUID
import mv.weplay.phone.push.PushTokenSource

/** Gives one token per install (kept in the app's private prefs) like a push provider. */
object StubPush : PushTokenSource {
    override suspend fun token(context: Context): String {
        val sp = context.getSharedPreferences("stub_push", Context.MODE_PRIVATE)
        return sp.getString("token", null) ?: ("push-" + UUID.randomUUID()).also {
            sp.edit().putString("token", it).apply()
        }
    }
}
