/*
 * Hosts the phone app's whole UI in one activity and routes between screens with a hand-rolled
 * navigator instead of a navigation library. AppRoot keeps the current Screen, a back stack of
 * earlier screens, the signed-in User and the active Profile as Compose state. goTo, back and
 * reset are the only code that moves between screens, and each drop of a screen calls forget so
 * that its retained saveable state is freed once nothing on the stack still uses its key. Startup
 * runs a release check and a session lookup in parallel, revalidates the cached profile against
 * the server, then resets to Update, SignIn, Profiles or Tabs. Later effects keep that routing
 * true as the user or profile changes.
 */
package mv.weplay.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mv.weplay.phone.download.DownloadCenter
import mv.weplay.phone.player.LocalPlayerScreen
import mv.weplay.phone.player.PlayerScreen
import mv.weplay.phone.push.Push
import mv.weplay.phone.ui.DetailScreen
import mv.weplay.phone.ui.DockItem
import mv.weplay.phone.ui.DownloadsScreen
import mv.weplay.phone.ui.AccountScreen
import mv.weplay.phone.ui.LinkTvScreen
import mv.weplay.phone.ui.MyListScreen
import mv.weplay.phone.ui.PersonScreen
import mv.weplay.phone.ui.ProfilePickerScreen
import mv.weplay.phone.ui.ProfileSetupScreen
import mv.weplay.phone.ui.SignInScreen
import mv.weplay.phone.ui.TabHost
import mv.weplay.phone.ui.UpdateScreen
import mv.weplay.phone.ui.FloatingDock
import mv.weplay.phone.ui.HomeTopBar
import mv.weplay.phone.ui.LocalScreenCache
import mv.weplay.phone.ui.PrimaryButton
import mv.weplay.phone.ui.ScreenCache
import mv.weplay.phone.ui.SearchState
import mv.weplay.phone.ui.SecondaryButton
import mv.weplay.phone.ui.textDim
import mv.weplay.tv.data.Prefs
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.Profile
import mv.weplay.tv.net.Release
import mv.weplay.tv.net.User
import java.util.concurrent.CancellationException

/** The app's only activity: shows [AppRoot] with the [PhoneApp]'s Api and Prefs. */
class MainActivity : ComponentActivity() {
    /**
     * Edge-to-edge is enabled before setContent, so the first frame already draws under the system
     * bars and the screens apply their own insets.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The download service's progress notification shows on Android 13+ only when allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        // The cast fails with a ClassCastException unless the manifest's application class is
        // PhoneApp; api and prefs are shared app-wide instead of being built per activity.
        val app = application as PhoneApp
        setContent { WePlayTheme { AppRoot(app.api, app.prefs) } }
    }
}

/**
 * Compose's font matching gives a requested weight outside these five the closest weight listed
 * here.
 */
private val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold),
    Font(R.font.inter_extrabold, FontWeight.ExtraBold),
)

/** Dark Material theme in Inter on the app's background colour. */
@Composable
private fun WePlayTheme(content: @Composable () -> Unit) {
    // The same colour is used for background and surface, so Material surfaces such as cards and
    // sheets blend with the screen.
    val bg = colorResource(R.color.weplay_background)
    // Text without a style of its own takes bodyLarge.
    val base = Typography()
    // Only these four text styles get Inter; every other Typography slot keeps the Material
    // default font family.
    MaterialTheme(
        colorScheme = darkColorScheme(background = bg, surface = bg),
        typography = Typography(
            bodyLarge = base.bodyLarge.copy(fontFamily = Inter),
            bodyMedium = base.bodyMedium.copy(fontFamily = Inter),
            titleLarge = base.titleLarge.copy(fontFamily = Inter),
            labelLarge = base.labelLarge.copy(fontFamily = Inter),
        ),
        content = content,
    )
}

/**
 * Matches an 8-4-4-4-12 group of hex digits, anchored at both ends, in either case;
 * revalidatedProfile drops a stored id that does not have this shape.
 */
private val PROFILE_ID = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$",
)

/** Saveable-state key for screens whose state is retained; null for the rest. */
private fun stateKey(s: Screen): String? = when (s) {
    // Detail and Person keys include the id, so two open detail pages for different items keep
    // separate scroll and saveable state, while a second visit to the same id reuses the first
    // one's state.
    Screen.Tabs -> "tabs"
    is Screen.Detail -> "detail:${s.itemId}"
    is Screen.Person -> "person:${s.personId}"
    Screen.MyList -> "mylist"
    else -> null
}

@Composable
private fun RetainedScreen(holder: SaveableStateHolder, s: String?, content: @Composable () -> Unit) {
    // With a null key the content is composed directly, so its rememberSaveable state is lost when
    // it leaves composition; with a key the holder keeps that state until forget calls
    // removeState.
    if (s == null) content() else holder.SaveableStateProvider(s, content)
}

/**
 * Rebuilt purely from prefs with no network call, so the UI can show the last profile at once; the
 * result is null only when no active profile id is stored.
 */
private fun storedProfile(prefs: Prefs): Profile? = prefs.activeProfileId?.let {
    Profile(
        it,
        prefs.activeProfileName,
        prefs.activeProfileKind,
        prefs.activeProfileColor,
        false,
        prefs.activeProfileAvatar,
    )
}

/**
 * Returns null for no profile, a malformed id or a profile the server no longer lists, clearing
 * prefs in the last two cases; a failed lookup keeps the stored profile so offline starts still
 * work.
 */
private suspend fun revalidatedProfile(api: Api, prefs: Prefs, stored: Profile?): Profile? {
    if (stored == null) return null
    // Checked before any network call, so a corrupt stored id is cleared without a request.
    if (!PROFILE_ID.matches(stored.id)) {
        prefs.clearActiveProfile()
        return null
    }

    val live = try {
        api.profiles()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the calling LaunchedEffect cancels this call instead of being
        // treated as a failed lookup; on the JVM, kotlinx's CancellationException is this same
        // class.
        throw e
    } catch (e: Exception) {
        // Keep the cached profile when the lookup fails.
        return stored
    }
    val current = live.firstOrNull { it.id == stored.id }
    // The profile was removed on the server, so it is forgotten and the caller sends the user to
    // the picker.
    if (current == null) {
        prefs.clearActiveProfile()
        return null
    }

    // The server's name, kind, colour and avatar overwrite the cached copies, so the next cold
    // start's storedProfile shows current values; the id is not written since it already matches.
    prefs.activeProfileName = current.name
    prefs.activeProfileKind = current.kind
    prefs.activeProfileColor = current.color
    prefs.activeProfileAvatar = current.avatar
    return current
}

/**
 * Drop a screen's saved state once neither the new top screen nor any page on
 * the back stack uses its key.
 */
private fun forget(
    holder: SaveableStateHolder, stack: MutableState<List<Screen>>, screen: Screen, nowTop: Screen?,
) {
    // Example: from stack [Tabs] on Detail(7), back makes Tabs the top with an empty stack,
    // "detail:7" matches neither, and its state is removed; after Detail(7) to Person to
    // Detail(7), popping the upper page keeps "detail:7" because the lower one is still stacked.
    val key = stateKey(screen) ?: return
    if (key != nowTop?.let(::stateKey) && stack.value.none { stateKey(it) == key }) {
        holder.removeState(key)
    }
}

private fun goTo(screen: MutableState<Screen>, stack: MutableState<List<Screen>>, s: Screen) {
    // The current screen is pushed before it is replaced; swapping these two lines would push the
    // new screen and lose the old one.
    stack.value = stack.value + screen.value
    screen.value = s
}

private fun back(screen: MutableState<Screen>, stack: MutableState<List<Screen>>, holder: SaveableStateHolder) {
    val top = screen.value
    // With an empty stack, back falls to Tabs instead of doing nothing, so a stray back call
    // always lands on a real screen.
    stack.value.lastOrNull()?.let { stack.value = stack.value.dropLast(1); screen.value = it }
        ?: run { screen.value = Screen.Tabs }
    // forget runs after the pop, so it sees the final stack and the new top and keeps any state
    // they still share.
    forget(holder, stack, top, screen.value)
}

/** Replaces the whole back stack with [s]. */
private fun reset(screen: MutableState<Screen>, stack: MutableState<List<Screen>>, holder: SaveableStateHolder, s: Screen) {
    // The current screen is included, so its state is also released unless the target s uses the
    // same key.
    val dropped = stack.value + screen.value
    stack.value = emptyList()
    screen.value = s
    // The stack is already empty here, so only s can keep a key alive: resetting to Tabs keeps
    // "tabs" state and frees every Detail, Person and MyList state.
    dropped.forEach { forget(holder, stack, it, s) }
}

private fun activateProfile(
    prefs: Prefs,
    activeProfile: MutableState<Profile?>,
    tab: MutableState<Tab>,
    screen: MutableState<Screen>,
    stack: MutableState<List<Screen>>,
    holder: SaveableStateHolder,
    p: Profile,
) {
    // Prefs are written before the state changes, so storedProfile returns this profile on the
    // next start even if the process ends right after.
    prefs.activeProfileId = p.id
    prefs.activeProfileName = p.name
    prefs.activeProfileKind = p.kind
    prefs.activeProfileColor = p.color
    prefs.activeProfileAvatar = p.avatar
    activeProfile.value = p
    // Every profile activation starts on Home and with an empty back stack, whatever tab the
    // previous profile used.
    tab.value = Tab.Home
    reset(screen, stack, holder, Screen.Tabs)
}

private fun signOutEverything(
    scope: CoroutineScope,
    api: Api,
    prefs: Prefs,
    user: MutableState<User?>,
    activeProfile: MutableState<Profile?>,
    screen: MutableState<Screen>,
    stack: MutableState<List<Screen>>,
    holder: SaveableStateHolder,
) {
    scope.launch {
        // The local sign-out below runs only after the api.signOut() call returns inside the
        // coroutine, so the UI stays on its current screen until then.
        api.signOut()
        prefs.clearActiveProfile()
        activeProfile.value = null
        user.value = null
        reset(screen, stack, holder, Screen.SignIn())
    }
}

/** What AppRoot does with a screen's auth problem; the screens get it through the references below. */
internal fun appRootOnAuthProblem(
    scope: CoroutineScope,
    prefs: Prefs,
    stack: MutableState<List<Screen>>,
    screen: MutableState<Screen>,
    holder: SaveableStateHolder,
    api: Api,
    activeProfile: MutableState<Profile?>,
    user: MutableState<User?>,
    code: String?,
    message: String?,
) {
    // Unlike signOutEverything, the else branch clears local state at once and does not wait for
    // the server sign-out it launches.
    when (code) {
        // A disabled account keeps its session and lands on the expired screen.
        "account_disabled" -> reset(screen, stack, holder, Screen.Expired(message.orEmpty()))
        // Any other auth problem drops the session and returns to sign-in.
        else -> {
            scope.launch { api.signOut() }
            prefs.clearActiveProfile()
            activeProfile.value = null
            user.value = null
            reset(screen, stack, holder, Screen.SignIn(message))
        }
    }
}

@Composable
fun AppRoot(api: Api, prefs: Prefs) {
    // All navigation and session state is held with remember, not rememberSaveable, so it lasts
    // only as long as this composition and a fresh one starts again at Booting.
    val screen = remember { mutableStateOf<Screen>(Screen.Booting) }
    val backStack = remember { mutableStateOf<List<Screen>>(emptyList()) }
    val user = remember { mutableStateOf<User?>(null) }
    // Seeded from prefs before any network check, so a cached profile is in place at once and the
    // startup effect may replace it or set it to null.
    val activeProfile = remember { mutableStateOf<Profile?>(storedProfile(prefs)) }
    val tab = remember { mutableStateOf(Tab.Home) }
    // Keyed to the active profile: every profile switch gets a fresh one.
    val search = remember(activeProfile.value?.id) { SearchState() }
    val scope = rememberCoroutineScope()
    val stateHolder = rememberSaveableStateHolder()
    // Provided through [LocalScreenCache]; keyed to the profile like [SearchState].
    val screenCache = remember(activeProfile.value?.id) { ScreenCache() }

    // Keyed on Unit, so the startup sequence runs once per composition.
    LaunchedEffect(Unit) {
        // Booting stays up for at least 2.2 s while the release check and the session lookup run.
        val started = System.currentTimeMillis()
        var release: Release? = null
        // Runs as a child of this effect in parallel with api.me(), so the two network waits
        // overlap instead of adding up.
        val releaseCheck = launch { release = mv.weplay.tv.net.releaseCheck(api) }
        val u = api.me()
        // The cached profile is revalidated only once a session exists.
        if (u != null) {
            // Without a session the cached profile is left as is, and the signed-out routing below
            // sends the user to SignIn.
            activeProfile.value = revalidatedProfile(api, prefs, activeProfile.value)
        }

        // Waits for the release check even when the session lookup finished first, so the update
        // decision always has its result.
        releaseCheck.join()
        val spent = System.currentTimeMillis() - started
        // Example: if both calls took 800 ms the splash waits another 1400 ms; if they took 3000
        // ms there is no extra delay.
        if (spent < 2200) delay(2200 - spent)
        // Copied into a local val because release is a captured var written inside the launch,
        // which Kotlin cannot smart-cast to non-null.
        val rls = release
        // Releases above version code 23 pin the app to the update screen.
        if (rls != null && rls.versionCode > BuildConfig.VERSION_CODE) {
            // The comparison is with BuildConfig.VERSION_CODE of the running build; the user is
            // stored even on this branch, although onIgnore looks the session up again.
            user.value = u
            reset(screen, backStack, stateHolder, Screen.Update(rls.apkUrl))
        } else {
            user.value = u
            reset(screen, backStack, stateHolder, when {
                // SignIn for no session, the picker for a session without a profile, otherwise
                // straight to the tabs.
                u == null -> Screen.SignIn()
                activeProfile.value == null -> Screen.Profiles
                else -> Screen.Tabs
            })
        }
    }

    val ctx = LocalContext.current
    // Register for push once signed in.
    LaunchedEffect(user.value) {
        // Keyed on user.value, so registration runs again whenever a different non-null user is
        // set, including after a switch of account.
        if (user.value != null) Push.register(ctx, api)
    }

    // Signing out from any screen drops the app back to sign-in.
    LaunchedEffect(user.value, screen.value) {
        val s = screen.value
        // SignIn, Booting and Update are exempt, so this neither resets a sign-in screen already
        // shown nor cuts into startup or an update prompt.
        if (user.value == null &&
            s !is Screen.SignIn && s !is Screen.Booting && s !is Screen.Update
        ) {
            reset(screen, backStack, stateHolder, Screen.SignIn())
        }
    }

    // A signed-in user on the tabs without a profile goes to the picker.
    LaunchedEffect(user.value, activeProfile.value, screen.value) {
        val current = user.value
        // Only Tabs is checked; other screens either need no profile or already render nothing
        // without one.
        if (current != null && activeProfile.value == null && screen.value is Screen.Tabs) {
            reset(screen, backStack, stateHolder, Screen.Profiles)
        }
    }

    // The top bar and the bottom dock float over the content, which lives in one [hazeSource].
    val downloadItems by DownloadCenter.items.collectAsState()
    // One haze state is shared by the hazeSource below and by the top bar and dock, which blur
    // whatever content lies under them.
    val hazeState = remember { HazeState() }

    // System Back pops the stack; with nothing pushed it leaves the app.
    BackHandler(enabled = backStack.value.isNotEmpty()) { back(screen, backStack, stateHolder) }

    // Each of these is read once per recomposition, so the content, top bar and dock all see the
    // same user, profile and screen.
    val u = user.value
    val p = activeProfile.value
    val cur = screen.value
    // The dock and banner offset need both a user and a profile, and only on these screens;
    // players, sign-in, profile and update screens run full screen.
    val showIslands = u != null && p != null && (
        cur is Screen.Tabs || cur is Screen.Detail || cur is Screen.Person
            || cur is Screen.MyList || cur is Screen.Downloads
            || cur is Screen.Account || cur is Screen.LinkTv
        )
    // The top bar and dock are siblings of the haze source, not inside it, so they blur the
    // content without blurring themselves.
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().hazeSource(hazeState)) {
            CompositionLocalProvider(LocalScreenCache provides screenCache) {
                // The key follows the current screen, so moving between screens swaps which
                // retained state bucket the content reads.
                RetainedScreen(stateHolder, stateKey(screen.value)) {
                    val open: (Item) -> Unit = { item ->
                        goTo(screen, backStack, Screen.Detail(item.id))
                    }
                    // Ids of zero or below are ignored, so a person without a usable id opens
                    // nothing.
                    val openIdentity: (Int) -> Unit = { id ->
                        if (id > 0) {
                            goTo(screen, backStack, Screen.Person(id))
                        }
                    }
                    val popBack: () -> Unit = {
                        back(screen, backStack, stateHolder)
                    }
                    when (val s = screen.value) {
                        // Booting draws nothing here; only the app background shows while the
                        // startup effect runs.
                        Screen.Booting -> Unit
                        is Screen.Update -> UpdateScreen(
                            url = s.apkUrl,
                            onIgnore = {
                                scope.launch {
                                    // The session is fetched again rather than reusing the startup
                                    // result, since it may have expired while the update screen
                                    // was shown.
                                    val u2 = api.me()
                                    user.value = u2
                                    reset(screen, backStack, stateHolder, when {
                                        u2 == null -> Screen.SignIn()
                                        activeProfile.value == null -> Screen.Profiles
                                        else -> Screen.Tabs
                                    })
                                }
                            },
                        )
                        is Screen.SignIn -> SignInScreen(
                            api = api,
                            initialMessage = s.message,
                            onDone = {
                                user.value = it
                                reset(
                                    screen,
                                    backStack,
                                    stateHolder,
                                    if (activeProfile.value == null) Screen.Profiles else Screen.Tabs,
                                )
                            },
                        )
                        // With no user this branch draws nothing, and the signed-out effect above
                        // moves the app to SignIn.
                        Screen.Profiles -> if (u != null) ProfilePickerScreen(
                            api = api,
                            user = u,
                            onNeedsSetup = { goTo(screen, backStack, Screen.ProfileSetup) },
                            onAuthProblem = ProfilePickerAuthProblem(scope, prefs, backStack, screen, stateHolder, api, activeProfile, user)::invoke,
                            onPicked = { picked ->
                                activateProfile(prefs, activeProfile, tab, screen, backStack, stateHolder, picked)
                            },
                            onBack = {
                                back(screen, backStack, stateHolder)
                            },
                            onSwitchAccount = { goTo(screen, backStack, Screen.SignIn()) },
                            onSignOut = {
                                signOutEverything(scope, api, prefs, user, activeProfile, screen, backStack, stateHolder)
                            },
                        )
                        // Finishing setup returns to the picker with a cleared stack, while
                        // skipping activates the given profile straight away.
                        Screen.ProfileSetup -> if (u != null) ProfileSetupScreen(
                            api = api,
                            user = u,
                            onDone = { reset(screen, backStack, stateHolder, Screen.Profiles) },
                            onSkip = { picked ->
                                activateProfile(prefs, activeProfile, tab, screen, backStack, stateHolder, picked)
                            },
                        )
                        is Screen.Expired -> ExpiredScreen(
                            message = s.message,
                            onRecheck = {
                                reset(screen, backStack, stateHolder, Screen.Profiles)
                            },
                            onSignOut = {
                                signOutEverything(scope, api, prefs, user, activeProfile, screen, backStack, stateHolder)
                            },
                        )
                        else -> if (u != null && p != null) when (s) {
                            // Tabs only shows content; the selected tab comes from tab.value,
                            // which the dock below changes.
                            Screen.Tabs -> TabHost(
                                api = api,
                                user = u,
                                active = p,
                                tab = tab.value,
                                search = search,
                                onOpen = { item -> goTo(screen, backStack, Screen.Detail(item.id)) },
                                onPlay = { item -> goTo(screen, backStack, item.playFor()) },
                                onPerson = openIdentity,
                                onPlayDownload = { rec -> goTo(screen, backStack, Screen.PlayLocal(rec.itemId, rec.variant)) },
                                onAuthProblem = TabsAuthProblem(scope, prefs, backStack, screen, stateHolder, api, activeProfile, user)::invoke,
                                onSettings = { activeProfile.value = null; reset(screen, backStack, stateHolder, Screen.Profiles) },
                                onSwitchAccount = { goTo(screen, backStack, Screen.SignIn()) },
                                onSignOut = {
                                    signOutEverything(scope, api, prefs, user, activeProfile, screen, backStack, stateHolder)
                                },
                            )
                            is Screen.Detail -> DetailScreen(api, u, s.itemId, prefs.subtitleMode, onBack = popBack, onPlay = { i -> goTo(screen, backStack, i.playFor()) }, onOpenItem = open, onOpenPerson = openIdentity,
                                onAuthProblem = DetailAuthProblem(scope, prefs, backStack, screen, stateHolder, api, activeProfile, user)::invoke)
                            is Screen.Play -> PlayerScreen(
                                api,
                                s.itemId,
                                s.startTicks,
                                onBack = { back(screen, backStack, stateHolder) },
                            )
                            is Screen.Person -> PersonScreen(api, u, s.personId, onOpen = open,
                                onAuthProblem = PersonAuthProblem(scope, prefs, backStack, screen, stateHolder, api, activeProfile, user)::invoke)
                            // My List, like Detail and Person, opens items through the shared open
                            // lambda, so every item tap pushes a Detail page.
                            Screen.MyList -> MyListScreen(api, u, onOpen = open,
                                onAuthProblem = MyListAuthProblem(scope, prefs, backStack, screen, stateHolder, api, activeProfile, user)::invoke)
                            // Downloaded items play through LocalPlayerScreen using the record's
                            // itemId and variant instead of the streaming player.
                            Screen.Downloads -> DownloadsScreen(onPlay = { rec -> goTo(screen, backStack, Screen.PlayLocal(rec.itemId, rec.variant)) })
                            // isKids comes from the active profile's kid flag, the same flag that
                            // hides the My List action in the top bar.
                            Screen.Account -> AccountScreen(api, profile = p, isKids = p.kid, prefs = prefs, onMyList = { goTo(screen, backStack, Screen.MyList) }, onSwitchProfile = {
                                activeProfile.value = null
                                reset(screen, backStack, stateHolder, Screen.Profiles)
                            }, onSignOut = {
                                signOutEverything(scope, api, prefs, user, activeProfile, screen, backStack, stateHolder)
                            }, onDownloads = { goTo(screen, backStack, Screen.Downloads) }, onLinkTv = { goTo(screen, backStack, Screen.LinkTv) })
                            // LinkTv gets the active profile and pops back through the shared
                            // popBack lambda.
                            Screen.LinkTv -> LinkTvScreen(api = api, activeProfile = p, onBack = popBack)
                            is Screen.PlayLocal -> LocalPlayerScreen(s.itemId, s.variant, onBack = popBack)
                            else -> Unit
                        }
                    }
                }
            }
            // Raised above the dock while the dock is shown.
            DownloadStartedBanner(
                Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = if (showIslands) 84.dp else 8.dp),
            )
        }
        // The top bar shows only on Tabs, not on the other screens that still show the dock.
        if (cur is Screen.Tabs && u != null && p != null) {
            val baseUrl = api.baseUrl
            // Kid profiles get null for the My List action, while other profiles get a callback
            // that pushes MyList.
            HomeTopBar(
                p,
                baseUrl,
                { goTo(screen, backStack, Screen.Account) },
                if (p.kid) null else { { goTo(screen, backStack, Screen.MyList) } },
                hazeState,
                Modifier.align(Alignment.TopCenter),
            )
        }
        if (showIslands) {
            // The dock is built in Tab.entries order, so the index FloatingDock reports maps
            // straight back to a Tab.
            Column(Modifier.align(Alignment.BottomCenter)) {
                val items = Tab.entries.map { t ->
                    DockItem(
                        t.label,
                        when (t) {
                            Tab.Home -> Icons.Filled.Home
                            Tab.Browse -> Icons.Filled.VideoLibrary
                            Tab.Search -> Icons.Filled.Search
                            Tab.Downloads -> Icons.Filled.Download
                        },
                        if (t == Tab.Downloads) DownloadCenter.activeCount(downloadItems) else 0,
                    )
                }
                // The selected index is the current tab's position in Tab.entries.
                val selIdx = Tab.entries.indexOf(tab.value)
                FloatingDock(
                    items,
                    selIdx,
                    { i ->
                        val t = Tab.entries[i]
                        // Leaving Search through the dock clears its query.
                        if (tab.value == Tab.Search && t != Tab.Search) search.clear()
                        // The tab is set before any reset, so reset to Tabs shows the chosen tab
                        // straight away.
                        tab.value = t
                        // Tapping the dock from a pushed screen such as Detail clears the whole
                        // stack and returns to the tabs.
                        if (screen.value !is Screen.Tabs) reset(screen, backStack, stateHolder, Screen.Tabs)
                    },
                    hazeState,
                )
            }
        }
    }
}

/**
 * Playback resumes from the item's positionTicks, which PlayerScreen receives as startTicks.
 */
private fun Item.playFor(): Screen = Screen.Play(id, positionTicks)

/** Short bottom cue shown for a few seconds whenever a download starts. */
@Composable
private fun DownloadStartedBanner(modifier: Modifier = Modifier) {
    // The banner reacts to changes in this counter, not to its value.
    val ticks by DownloadCenter.startedTicks.collectAsState()
    var visible by remember { mutableStateOf(false) }
    // Only a tick that changes while this banner is composed shows it.
    var seen by remember { mutableStateOf(ticks) }
    LaunchedEffect(ticks) {
        // The first run sees the initial tick equal to seen and returns, so composing the banner
        // alone never shows it.
        if (ticks == seen) return@LaunchedEffect
        seen = ticks
        visible = true
        // A new tick within the 3.2 s cancels this effect and starts it again, so the banner stays
        // up and its timer restarts.
        delay(3200)
        visible = false
    }
    // The enter and exit animations slide by half the banner's own height while fading.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier.padding(bottom = 12.dp),
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
        content = downloadStartedToastContent,
    )
}

/** Shown when the account's subscription has lapsed. */
@Composable
private fun ExpiredScreen(
    message: String,
    onRecheck: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The context is taken here so the renew button can start a view intent from its click
    // handler.
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize().padding(horizontal = 28.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Your subscription has expired", color = Color.White,
                fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(message, color = textDim, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 10.dp, bottom = 22.dp))
            PrimaryButton("Renew at the dashboard", {
                // runCatching stops a missing browser, which makes startActivity throw, from
                // crashing the app; the tap then does nothing.
                runCatching {
                    ctx.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://dashboard.streaming.example")),
                    )
                }
            })
            Spacer(Modifier.height(12.dp))
            // A recheck goes back through the profile picker, which loads profiles again and can
            // report the account problem once more.
            SecondaryButton("I\u2019ve renewed \u2014 check again", onRecheck)
            Spacer(Modifier.height(12.dp))
            SecondaryButton("Sign out", onSignOut)
        }
    }
}
