/*
 * Defines every top-level destination as one sealed set, so a `when` over Screen must cover each
 * case; argument-free screens are singletons, while data classes carry their arguments and compare
 * by value.
 */
package mv.weplay.phone

/** Top-level navigation state. */
sealed interface Screen {
    data object Booting : Screen
    data class SignIn(val message: String? = null) : Screen   // optional message shown on the sign-in screen
    data class Expired(val message: String) : Screen
    data class Update(val apkUrl: String) : Screen
    data object Profiles : Screen
    data object ProfileSetup : Screen
    data object Tabs : Screen
    data object MyList : Screen
    data class Detail(val itemId: String) : Screen
    data class Person(val personId: Int) : Screen
    data class Play(val itemId: String, val startTicks: Long) : Screen
    /**
     * A null variant means no variant was chosen for local playback.
     */
    data class PlayLocal(val itemId: String, val variant: String?) : Screen
    data object LinkTv : Screen
    data object Downloads : Screen
    data object Account : Screen
}
