/*
 * Drives the phone playback screen. A LaunchedEffect keyed on playingId and attempt resolves a
 * PlaybackSource, and each new source gets a fresh ExoPlayer from remember(src). A group of
 * DisposableEffects keyed on that player attaches its listeners and removes them when the player
 * is replaced. Reloads never rebuild the player directly: reloadAt and retryPlayback set
 * nextStartTicks and bump attempt, which reruns the resolve effect, and the new source then
 * replaces the player. A 500 ms polling loop copies position and play state into Compose state,
 * steps quality down when the buffer drains, and runs the up-next countdown. Server ticks and
 * milliseconds differ by a factor of 10 000.
 */
package mv.weplay.phone.player

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import mv.weplay.phone.PhoneApp
import mv.weplay.phone.ui.PrimaryButton
import mv.weplay.phone.ui.QUALITY_CHOICES
import mv.weplay.phone.ui.SecondaryButton
import mv.weplay.phone.ui.textPrimary
import mv.weplay.tv.net.Api
import mv.weplay.tv.net.ApiException
import mv.weplay.tv.net.Chapter
import mv.weplay.tv.net.Item
import mv.weplay.tv.net.ONLINE_PICK_INDEX
import mv.weplay.tv.net.ONLINE_SUBTITLE_INDEX
import mv.weplay.tv.net.ONLINE_SUBTITLE_LABEL
import mv.weplay.tv.net.PlaybackSource
import mv.weplay.tv.net.PlaybackToken
import mv.weplay.tv.net.SubChoice
import mv.weplay.tv.net.SubtitleTrackInfo
import mv.weplay.tv.net.Trickplay
import mv.weplay.tv.net.User
import mv.weplay.tv.net.delayUnlessBackOnline
import mv.weplay.tv.net.pickDefaultAudio
import mv.weplay.tv.net.pickDefaultSubtitle
import mv.weplay.tv.net.shouldAutoSelectOnline
import mv.weplay.tv.player.AutoAdvanceStreak
import mv.weplay.tv.player.AutoQuality
import mv.weplay.tv.player.BandwidthReadings
import mv.weplay.tv.player.DrainDetector
import mv.weplay.tv.player.PlaybackSession
import mv.weplay.tv.player.StreamRetry
import mv.weplay.tv.player.TvDeviceProfile
import mv.weplay.tv.player.UpNextPolicy
import org.json.JSONObject

/**
 * The player: resolves [itemId] from [startTicks] (server ticks), plays it in an ExoPlayer per
 * resolved source, reports progress and stop, and moves on to the next episode. [onBack] leaves.
 */
@Composable
fun PlayerScreen(api: Api, itemId: String, startTicks: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember { (context.applicationContext as PhoneApp).prefs }
    val scope = rememberCoroutineScope()
    // playingId, not the itemId parameter, decides what plays. remember has no key, so a different
    // itemId passed on recomposition is ignored. Next-episode actions change playingId, and both
    // load effects are keyed on it.
    val playingId = remember { mutableStateOf(itemId) }
    val user = remember { mutableStateOf<User?>(null) }
    val token = remember { mutableStateOf<PlaybackToken?>(null) }
    val item = remember { mutableStateOf<Item?>(null) }
    val trickplay = remember { mutableStateOf<Trickplay?>(null) }
    val chapterList = remember { mutableStateOf<List<Chapter>>(emptyList()) }
    val nextEpisode = remember { mutableStateOf<Item?>(null) }
    val source = remember { mutableStateOf<PlaybackSource?>(null) }
    val player = remember { mutableStateOf<Player?>(null) }
    // Subtitles.
    val subtitleList = remember { mutableStateOf<List<SubtitleTrackInfo>>(emptyList()) }
    val selectedTrack = remember { mutableStateOf<SubtitleTrackInfo?>(null) }
    val subtitleState = remember { mutableStateOf<SubtitleManager?>(null) }
    val subIndex = remember { mutableStateOf<Int?>(null) }
    val autoOnline = remember { mutableStateOf(false) }
    val menuExpanded = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val dialogOpen = remember { mutableStateOf(false) }
    val subError = remember { mutableStateOf<String?>(null) }
    // Audio.
    val audioIndex = remember { mutableStateOf<Int?>(null) }
    val audioMismatch = remember { mutableStateOf(false) }
    // Position: the start of the next resolve (ticks) and the polled position (ms).
    val streamStarted = remember { mutableStateOf(false) }
    // Rewritten before each reload, so it always holds where the next resolved source and the
    // player built for it begin.
    val nextStartTicks = remember { mutableStateOf(startTicks) }
    // Ticks to milliseconds divide by 10 000. For example, startTicks 600 000 000 gives 60 000 ms,
    // one minute in.
    val position = remember { mutableStateOf(startTicks / 10_000L) }
    // Polled with the position, so play/pause shows a pause that left the position still.
    val playing = remember { mutableStateOf(true) }
    // Recovery.
    val error = remember { mutableStateOf<String?>(null) }
    val reconnecting = remember { mutableStateOf(false) }
    val switching = remember { mutableStateOf(false) }
    // Used only as an effect key: any increment reruns the resolve effect, and its value is never
    // read for anything else.
    val attempt = remember { mutableStateOf(0) }
    val preparedRetryAt = remember { mutableStateOf(0L) }
    val recoveryCount = remember { mutableStateOf(0) }
    val lastRecoveryAt = remember { mutableStateOf(0L) }
    // A stored quality of 0 or less means Auto and becomes null. A null qualityCap is the
    // condition for both drain downshifts in the polling loop and stall downshifts in
    // recoverStream.
    val qualityCap = remember { mutableStateOf(prefs.defaultQualityBps.takeIf { it > 0 }) }
    // The cap the latest resolve actually used. Drain and stall targets are computed down from it,
    // so neither downshift runs before a resolve has set it.
    val currentCap = remember { mutableStateOf<Int?>(null) }
    // Set only by automatic downshifts. It takes precedence over qualityCap when the resolve picks
    // a cap, and a quality pick from the sheet clears it.
    val recoveryCap = remember { mutableStateOf<Int?>(null) }
    val lastDownshiftAt = remember { mutableStateOf(0L) }
    val netRetry = remember { StreamRetry() }
    val bw = remember { BandwidthReadings() }
    val drain = remember { DrainDetector() }
    // Sheets and the rest of the UI.
    val showQuality = remember { mutableStateOf(false) }
    val showAudio = remember { mutableStateOf(false) }
    val diagnosticsVisible = remember { mutableStateOf(false) }
    val needsResume = remember { mutableStateOf(false) }
    val firstIsLive = remember { mutableStateOf(false) }
    val pendingAutoSync = remember { mutableStateOf(false) }
    val was = remember { mutableStateOf<String?>(null) }
    val upNextAt = remember { mutableStateOf<Long?>(null) }
    val upNextDismissed = remember { mutableStateOf(false) }
    val stillWatching = remember { mutableStateOf(false) }
    val interacted = remember { mutableStateOf(false) }
    // A plain array rather than state, so writing it never triggers recomposition. It lives
    // outside the effect, so the resolve effect can tell a new item from a retry of the same one.
    val resolvedFor = remember { arrayOfNulls<String>(1) }
    val session = remember { PlaybackSession(context, "weplay-player") }
    // session is remembered once, so release runs only when the screen leaves composition.
    DisposableEffect(session) { onDispose { session.release() } }

    // Resolve a source for the item; a bump of [attempt] resolves again at nextStartTicks.
    LaunchedEffect(playingId.value, attempt.value) {
        val id = playingId.value
        // Only a change of playingId takes this branch. An attempt bump for the same id keeps
        // audioIndex, the subtitle manager and the retry budget, so a reload keeps the viewer's
        // choices.
        if (resolvedFor[0] != id) {
            // A new item: drop the previous one's player and per-item choices.
            resolvedFor[0] = id
            // With source null, remember(src) yields no player, so the old player's effects are
            // disposed before the new resolve finishes.
            source.value = null
            subtitleState.value = null
            selectedTrack.value = null
            audioIndex.value = null
            upNextAt.value = null
            upNextDismissed.value = false
            netRetry.reset()
        }
        try {
            // user and token are fetched once and cached in state, so later resolves reuse them.
            // Writing them also starts the metadata effect, which is keyed on them.
            val u = user.value ?: api.me()?.also { user.value = it }
                ?: throw ApiException(401, "unauthorized", "Sign in again to play.")
            val tok = token.value ?: api.playbackToken().also { token.value = it }
            val plan = TrackPlanLoader(api, u, id, false).load()
            // Precedence is recoveryCap, then the user's qualityCap, then a cap derived from
            // stored bandwidth for the current network kind. For example, recoveryCap null and
            // qualityCap 4 000 000 give 4 000 000.
            val cap = recoveryCap.value ?: qualityCap.value
                ?: TvDeviceProfile.autoCap(prefs.bandwidthFor(AutoQuality.networkKind(context)))
            currentCap.value = cap
            // An audio index already chosen for this item wins. Otherwise the plan's index is used
            // only when plan.audioChosen is set.
            val audio = audioIndex.value ?: plan?.audioIndex?.takeIf { plan.audioChosen }
            val src = api.resolvePlayback(u.embyUserId, id, nextStartTicks.value, TvDeviceProfile.build(cap), tok, cap, audio, plan?.mediaSourceId)
            // Written only while nothing is chosen, so a reload never replaces the viewer's audio
            // pick with the server default.
            if (audioIndex.value == null) audioIndex.value = audio ?: src.defaultAudioIndex ?: pickDefaultAudio(src.audioTracks)
            // Reset so positionTicks answers with nextStartTicks until the new stream is marked as
            // started, instead of reading the fresh player's position.
            streamStarted.value = false
            // exo is remembered with src as its key, so this write is what replaces the player.
            source.value = src
            switching.value = false
            val manager = subtitleState.value
            // On a reload of the same item, the existing manager is pointed at the new source and
            // the rest is skipped, so the subtitle list and selection stay as they are.
            if (manager != null) { manager.source = src; return@LaunchedEffect }
            subtitleState.value = SubtitleManager(api, tok, id, src)
            // Burn-in tracks are left out of the menu, and two entries are appended: the online
            // subtitle and the picker that opens the online dialog.
            subtitleList.value = src.subtitles.filter { !it.burnIn } +
                SubtitleTrackInfo(ONLINE_SUBTITLE_INDEX, ONLINE_SUBTITLE_LABEL, "en", false) +
                SubtitleTrackInfo(ONLINE_PICK_INDEX, "Choose online…", "en", false)
            // The plan's subtitle (picked in Playing with, or the series' remembered one) wins over the defaults.
            subIndex.value = when (val picked = plan?.subtitle) {
                is SubChoice.Track -> picked.index
                SubChoice.Saved -> ONLINE_SUBTITLE_INDEX
                SubChoice.Off -> null
                // With no plan choice, a track is picked from the subtitle mode. Failing that, the
                // online entry is used when the mode allows auto-selecting it; otherwise the value
                // is null, meaning off.
                null -> pickDefaultSubtitle(src.subtitles, prefs.subtitleMode)
                    ?: ONLINE_SUBTITLE_INDEX.takeIf { shouldAutoSelectOnline(src.subtitles, prefs.subtitleMode) }
            }
            // Runs only when the plan had no subtitle. runCatching keeps a failure here from
            // reaching the outer catch, which would count it against the retry budget or show the
            // error panel.
            if (plan?.subtitle == null) runCatching { SubtitleAutoPick(api, tok, id, prefs, subIndex.value, subIndex, autoOnline).run() }
            // Loads the chosen entry's cues. If subIndex is ONLINE_PICK_INDEX, this opens the
            // online dialog instead, and a null subIndex matches nothing, so nothing loads.
            subtitleList.value.firstOrNull { it.index == subIndex.value }?.let {
                onSubtitleSelected(it, subtitleState, id, scope, api, menuExpanded, loading, subError, selectedTrack, null, streamStarted, nextStartTicks, dialogOpen, subtitleList, chapterList)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect, through a new key or the screen leaving, is
            // not treated as a playback failure.
            throw e
        } catch (e: Exception) {
            // Transient failures wait and resolve again within the retry budget.
            val wait = if (e is ApiException && StreamRetry.isTransient(e)) netRetry.next() else null
            if (wait != null) {
                reconnecting.value = true
                delayUnlessBackOnline(context, wait)
                // The bump reruns this effect for the same id, so the new-item reset branch is
                // skipped and the choices made so far are kept.
                attempt.value++
            } else {
                reconnecting.value = false
                // An ApiException's own message is shown as it is. Other exceptions get the
                // generic text, with the device assumed online.
                error.value = (e as? ApiException)?.message ?: StreamRetry.troubleMessage(true, "phone")
            }
        }
    }

    // The item's metadata, chapters, next episode and trickplay.
    LaunchedEffect(playingId.value, user.value, token.value) {
        // Returns until the resolve effect has filled user and token. Their change restarts this
        // effect with both present.
        val u = user.value ?: return@LaunchedEffect
        val tok = token.value ?: return@LaunchedEffect
        val id = playingId.value
        ItemLoader(api, u, id, item).run()
        val cur = item.value ?: return@LaunchedEffect
        // The duration goes to the session in milliseconds: runTimeTicks divided by 10 000.
        session.setMetadata(cur.name, cur.runTimeTicks / 10_000L)
        loadChapters(api, u, cur, chapterList)
        loadNextEpisode(api, u, cur, nextEpisode)
        TrickplayLoader(api, tok, id, trickplay).run()
    }

    val src = source.value
    val u = user.value
    val tok = token.value
    // Keyed only on src, so a new source always builds a new player while ordinary recompositions
    // keep the same one. nextStartTicks is read at that moment, which is why reloadAt writes it
    // before bumping attempt.
    val exo = remember(src) { if (src != null && tok != null) newPlayer(context, api, tok, src, nextStartTicks.value) else null }
    // Published after composition so the retry action can read the live player's position.
    SideEffect { player.value = exo }

    if (exo != null && src != null && u != null) {
        // Registered first so that it is disposed last: it reports Stopped and releases exo.
        DisposableEffect(exo, PlaybackStopEffect(playingId.value, src, u, exo, streamStarted, nextStartTicks, api))
        // Keyed on exo, so each new player gets its own reporter, and the old player's reporter is
        // removed when the player changes.
        DisposableEffect(exo, ProgressReportEffect(exo, scope, api, playingId.value, src, nextStartTicks, streamStarted))
        DisposableEffect(exo) {
            val l = StreamStartListener(streamStarted)
            exo.addListener(l)
            StreamStartListenerDisposable(exo, l)
        }
        DisposableEffect(exo) {
            // Built with this src, so the listener's delayed reload compares against the URL of
            // the source it was attached for.
            val l = PlayerErrorListener(netRetry, context, src, scope, exo, streamStarted, nextStartTicks, error, switching, reconnecting, source, attempt, preparedRetryAt, bw, recoveryCount, lastRecoveryAt, qualityCap, currentCap, recoveryCap, lastDownshiftAt)
            exo.addListener(l)
            PlayerErrorListenerDisposable(exo, l)
        }
        DisposableEffect(exo) {
            // Direct streams choose their own audio track and can miss the chosen language.
            if (!src.isHls) {
                val l = AudioMismatchListener(exo, src, audioIndex, audioMismatch)
                exo.addListener(l)
                AudioMismatchListenerDisposable(exo, l)
            } else {
                val l = AudioReapplyListener(exo, audioIndex, src)
                exo.addListener(l)
                AudioReapplyListenerDisposable(exo, l)
            }
        }
        DisposableEffect(exo) {
            val l = BandwidthListener(bw, prefs, context)
            exo.addAnalyticsListener(l)
            BandwidthListenerDisposable(exo, l)
        }
        DisposableEffect(exo) {
            // Rebound for every new player, so media-session controls act on the current player.
            session.playAction = { exo.play() }
            session.pauseAction = { exo.pause() }
            session.seekAction = { exo.seekTo(it) }
            // Skip moves by 10 000 ms. For example, forward from 30 000 ms seeks to 40 000 ms.
            session.skipAction = { forward -> exo.seekTo(exo.currentPosition + if (forward) 10_000L else -10_000L) }
            PlaybackSessionDisposable(session, exo, streamStarted, nextStartTicks)
        }
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keyed on lifecycleOwner as well, so the observer is moved if the owner changes.
        DisposableEffect(exo, lifecycleOwner) {
            // Playback pauses when the app goes to the background.
            val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) exo.pause() }
            lifecycleOwner.lifecycle.addObserver(observer)
            LifecycleObserverDisposable(lifecycleOwner, observer)
        }
        // Keyed on exo, so replacing the player cancels this loop and starts a new one for the new
        // player. The loop has no exit of its own.
        LaunchedEffect(exo) {
            exo.prepare()
            exo.play()
            while (true) {
                val now = SystemClock.uptimeMillis()
                position.value = exo.currentPosition
                // playWhenReady counts too, so buffering while play is requested still reads as
                // playing.
                playing.value = exo.isPlaying || exo.playWhenReady
                val ended = exo.playbackState == Player.STATE_ENDED
                // This is what clears the reconnecting overlay set by the error listener or by a
                // resolve retry.
                if (exo.playbackState == Player.STATE_READY) reconnecting.value = false
                // A healthy streak earns back the retry budget and the recovery count.
                if (netRetry.onTick(now, exo.isPlaying)) recoveryCount.value = 0
                session.update(exo.isPlaying, exo.playWhenReady, ended, exo.currentPosition, exo.playbackParameters.speed)
                // Auto quality steps down when the buffer keeps draining.
                if (src.isHls && qualityCap.value == null && exo.isPlaying) {
                    drain.push(now, exo.totalBufferedDuration)
                    val cur = currentCap.value
                    // A downshift needs a known current cap, a sustained drain, and more than
                    // DRAIN_GRACE_MS since the last downshift. The grace period keeps one
                    // downshift's reload from triggering another at once.
                    if (cur != null && drain.draining(now) && now - lastDownshiftAt.value > AutoQuality.DRAIN_GRACE_MS) {
                        // A null target means no lower rung is called for. Nothing changes then,
                        // and the drain samples keep building up.
                        AutoQuality.drainTarget(cur, bw.measured())?.let {
                            recoveryCap.value = it
                            lastDownshiftAt.value = now
                            // Cleared so samples taken at the old cap do not count toward the next
                            // drain verdict.
                            drain.reset()
                            reloadAt(switching, nextStartTicks, attempt, positionTicks(exo, streamStarted, nextStartTicks))
                        }
                    }
                }
                // Up next: the card shows at the credits and advances after its countdown.
                val runtime = item.value?.runTimeTicks?.takeIf { it > 0 } ?: src.runTimeTicks
                // Milliseconds to ticks: 5 000 ms becomes 50 000 000 ticks.
                val ticks = exo.currentPosition * 10_000L
                if (nextEpisode.value != null && prefs.autoplayNext && !upNextDismissed.value && !stillWatching.value) {
                    val trigger = UpNextPolicy.triggerTicks(UpNextPolicy.creditsStartTicks(chapterList.value, runtime), runtime)
                    // upNextAt is latched the first time the position reaches the trigger or
                    // playback ends. The advance deadline is then measured from when the card
                    // appeared, not from the trigger.
                    val shownAt = upNextAt.value ?: ticks.takeIf { it >= trigger || ended }?.also { upNextAt.value = it }
                    // When the stream has ended, the advance happens at once without waiting for
                    // the deadline.
                    if (shownAt != null && (ended || ticks >= UpNextPolicy.advanceDeadlineTicks(shownAt, runtime))) {
                        // When the streak asks, playback pauses and the dialog takes over.
                        // stillWatching then blocks this branch until the dialog is answered.
                        if (AutoAdvanceStreak.shouldAsk()) {
                            stillWatching.value = true
                            exo.pause()
                        } else {
                            // Records whether the viewer touched the controls during this episode,
                            // then resets the flag for the next one.
                            AutoAdvanceStreak.record(interacted.value)
                            interacted.value = false
                            NextEpisodeAction(scope, nextEpisode, chapterList, api, playingId, loading).invoke()
                        }
                    }
                }
                // Position and state refresh twice a second, which also limits how quickly up-next
                // and drain checks can react.
                delay(500)
            }
        }
    }

    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The screen stays on while the player is in front.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) view.keepScreenOn = true
            if (event == Lifecycle.Event.ON_PAUSE) view.keepScreenOn = false
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Wrapped rather than returned, so disposal also clears keepScreenOn. Otherwise it would
        // stay set if the screen left while resumed.
        val registered = LifecycleObserverDisposable(lifecycleOwner, observer)
        onDispose {
            view.keepScreenOn = false
            registered.dispose()
        }
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (exo != null) {
            // The built-in controller is off because the screen draws its own overlay. update
            // rebinds the view to whichever player is current.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                update = { it.player = exo },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // Cues are looked up by the polled position, so they follow the 500 ms polling period.
        subtitleState.value?.cueAt(position.value)?.let { CueText(it) }
        // The error panel's retry and the overlay's: with a source at hand, from where the player stood.
        val retry = if (src != null) {
            RetryWithSourceAction(src, scope, error, audioIndex, position, reconnecting, player, api, playingId.value, nextStartTicks, pendingAutoSync, was, attempt, switching)
        } else {
            RetryPlaybackAction(scope, error, audioIndex, api, playingId.value, nextStartTicks, pendingAutoSync, was, attempt, switching)
        }
        val err = error.value
        if (err != null) {
            PlayerPanel(err) {
                PrimaryButton("Retry", retry)
                Spacer(Modifier.height(12.dp))
                SecondaryButton("Back", onBack)
            }
            // While an error shows, nothing below it is drawn: no loading text, controls or
            // sheets.
            return@Box
        }
        if (reconnecting.value) Text("Reconnecting…", color = textPrimary, modifier = Modifier.align(Alignment.Center))
        else if (exo == null || loading.value) Text("Loading…", color = textPrimary, modifier = Modifier.align(Alignment.Center))
        if (exo != null && src != null) {
            val manager = subtitleState.value
            // The save action appears only while the sync offset is not 0.
            val syncSave = manager?.takeIf { it.offsetMs != 0 }?.let { m ->
                SyncSave(m.offsetMs, onSave = { scope.launch { runCatching { m.saveSync() } } })
            }
            val now = NowPlaying(
                title = item.value?.name.orEmpty(),
                durationMs = src.runTimeTicks / 10_000L,
                isPlaying = playing.value,
                trickplay = trickplay.value,
            ) {
                SubtitleMenu(menuExpanded, subtitleList.value, selectedTrack.value, manager, subError.value,
                    onOff = { menuExpanded.value = false; selectedTrack.value = null; scope.launch { manager?.load(null) } },
                    onRestore = { scope.launch { runCatching { manager?.restore() } } },
                ) { info ->
                    SubtitleSelectionAction(info, subtitleState, playingId.value, scope, api, menuExpanded, loading, subError, selectedTrack, exo, streamStarted, nextStartTicks, dialogOpen, subtitleList, chapterList).invoke()
                }
            }
            CompositionLocalProvider(LocalNowPlaying provides now) {
                // Each control callback sets interacted, which the up-next logic later records in
                // AutoAdvanceStreak.
                ControlsOverlayRestart(
                    position.value,
                    { interacted.value = true; exo.seekTo(it) },
                    { interacted.value = true; exo.play() },
                    { interacted.value = true; exo.pause() },
                    exo.volume == 0f,
                    exo.isCurrentMediaItemLive,
                    syncSave,
                    onBack,
                    retry,
                    QualityClick({ interacted.value = true }, needsResume, showQuality, diagnosticsVisible, audioIndex, audioMismatch, firstIsLive, showAudio),
                    { showAudio.value = true },
                    Modifier.fillMaxSize(),
                    0, 0, 0,
                )(currentComposer, 0)
            }
            if (audioMismatch.value) {
                Text("The audio language differs from your choice.", color = textPrimary, modifier = Modifier.align(Alignment.TopCenter).padding(top = 56.dp))
            }
            if (showAudio.value) {
                ChoiceSheet("Audio", src.audioTracks.map { it.label to it.index }, audioIndex.value, onDismiss = { showAudio.value = false }) { idx ->
                    showAudio.value = false
                    interacted.value = true
                    // Written before the reload so the next resolve sends the new index. Direct
                    // streams switch tracks in the running player instead.
                    audioIndex.value = idx
                    // A transcode carries one audio track: ask the server for the other one.
                    if (src.isHls) reloadAt(switching, nextStartTicks, attempt, positionTicks(exo, streamStarted, nextStartTicks))
                    else applyLocalAudio(src, exo, idx)
                }
            }
            if (showQuality.value) {
                // The account's choices, which write the same setting, and Original.
                val options = QUALITY_CHOICES.map { it.label to it.bps } + ("Original" to TvDeviceProfile.ORIGINAL_BITRATE_CAP)
                // Auto, held as a null qualityCap, is shown as the 0 entry.
                ChoiceSheet("Quality", options, qualityCap.value ?: 0, onDismiss = { showQuality.value = false }) { bps ->
                    showQuality.value = false
                    // A pick of 0 or less becomes Auto (null). Any automatic downshift is dropped
                    // so the chosen cap applies at the reload.
                    qualityCap.value = bps.takeIf { it > 0 }
                    recoveryCap.value = null
                    // The raw value is saved, so Auto is stored as 0 and comes back as null
                    // through the takeIf at startup.
                    prefs.defaultQualityBps = bps
                    reloadAt(switching, nextStartTicks, attempt, positionTicks(exo, streamStarted, nextStartTicks))
                }
            }
            if (dialogOpen.value && manager != null) {
                OnlinePickDialog(manager, onDismiss = { dialogOpen.value = false }) { option ->
                    dialogOpen.value = false
                    // The online entry is marked selected, and the option chosen in the dialog is
                    // passed as the pick.
                    selectedTrack.value = subtitleList.value.firstOrNull { it.index == ONLINE_SUBTITLE_INDEX }
                    loadCues(scope, manager, selectedTrack.value, option.id, loading, subError)
                }
            }
            val next = nextEpisode.value
            if (next != null && upNextAt.value != null && !upNextDismissed.value && !stillWatching.value) {
                // Playing from the card records true, while the automatic advance records the
                // interacted flag instead.
                UpNextCard(next.name, Modifier.align(Alignment.BottomEnd).padding(16.dp), onPlay = {
                    AutoAdvanceStreak.record(true)
                    NextEpisodeAction(scope, nextEpisode, chapterList, api, playingId, loading).invoke()
                }, onCancel = { upNextDismissed.value = true })
            }
            if (stillWatching.value) {
                StillWatchingDialog(onContinue = {
                    stillWatching.value = false
                    AutoAdvanceStreak.record(true)
                    NextEpisodeAction(scope, nextEpisode, chapterList, api, playingId, loading).invoke()
                }, onStop = onBack)
            }
        }
    }
}

/** A player for [src] that starts at [startTicks], fetching through the API's OkHttp client. */
private fun newPlayer(context: Context, api: Api, token: PlaybackToken, src: PlaybackSource, startTicks: Long): ExoPlayer {
    // Every request goes through the API's OkHttp client and carries the playback token in the
    // X-Emby-Token header.
    val data = OkHttpDataSource.Factory(api.client).setDefaultRequestProperties(mapOf("X-Emby-Token" to token.token))
    val exo = ExoPlayer.Builder(context).setMediaSourceFactory(DefaultMediaSourceFactory(data)).build()
    val media = MediaItem.Builder().setUri(src.url)
    // Setting the MIME type lets the media source factory build an HLS source without relying on
    // the URL to reveal the format.
    if (src.isHls) media.setMimeType(MimeTypes.APPLICATION_M3U8)
    // The start position is in milliseconds: 12 000 000 000 ticks start at 1 200 000 ms, twenty
    // minutes in.
    exo.setMediaItem(media.build(), startTicks / 10_000L)
    return exo
}

/** The position in server ticks: the pending start until the stream has started, then the player's. */
internal fun positionTicks(exo: ExoPlayer, streamStarted: MutableState<Boolean>, nextStartTicks: MutableState<Long>): Long =
    if (streamStarted.value) exo.currentPosition * 10_000L else nextStartTicks.value

/** The body of a progress report for [resolved] at the current position. */
internal fun reportBody(itemId: String, resolved: PlaybackSource, exo: ExoPlayer, streamStarted: MutableState<Boolean>, nextStartTicks: MutableState<Long>): JSONObject =
    JSONObject()
        .put("ItemId", itemId)
        .put("PlaySessionId", resolved.playSessionId)
        .put("MediaSourceId", resolved.mediaSourceId)
        .put("PositionTicks", positionTicks(exo, streamStarted, nextStartTicks))
        .put("IsPaused", !exo.isPlaying)
        .put("PlayMethod", resolved.playMethod)

/** Resolve again from [at] (ticks): a new source and a new player. */
internal fun reloadAt(switching: MutableState<Boolean>, nextStartTicks: MutableState<Long>, attempt: MutableState<Int>, at: Long) {
    // The resolve effect restarts on the attempt bump and reads nextStartTicks, and the player
    // built for the new source starts there. switching is cleared again once that resolve
    // completes.
    switching.value = true
    nextStartTicks.value = at
    attempt.value++
}

/**
 * A failure a re-prepare did not cure: resolve again at the position, a quality rung lower when
 * the measured throughput calls for it (Auto only); after three recoveries in five minutes, give up.
 */
internal fun recoverStream(
    bw: BandwidthReadings,
    recoveryCount: MutableState<Int>,
    error: MutableState<String?>,
    lastRecoveryAt: MutableState<Long>,
    qualityCap: MutableState<Int?>,
    currentCap: MutableState<Int?>,
    recoveryCap: MutableState<Int?>,
    lastDownshiftAt: MutableState<Long>,
    exo: ExoPlayer,
    streamStarted: MutableState<Boolean>,
    nextStartTicks: MutableState<Long>,
    switching: MutableState<Boolean>,
    attempt: MutableState<Int>,
) {
    val now = SystemClock.uptimeMillis()
    // A failure more than 300 000 ms after the previous one starts the count again at 1. The
    // window runs from the last recovery, not the first. For example, failures at 0 s, 60 s, 120 s
    // and 180 s count 1 to 4.
    recoveryCount.value = if (now - lastRecoveryAt.value > 5 * 60_000L) 1 else recoveryCount.value + 1
    lastRecoveryAt.value = now
    val at = positionTicks(exo, streamStarted, nextStartTicks)
    // The fourth recovery in the window gives up. The position is kept as the next start for a
    // manual retry.
    if (recoveryCount.value > 3) {
        nextStartTicks.value = at
        error.value = StreamRetry.troubleMessage(true, "phone")
        return
    }
    val cur = currentCap.value
    // Runs only in Auto, and only once a resolve has recorded a cap, so a manual quality is never
    // lowered here.
    if (qualityCap.value == null && cur != null) {
        AutoQuality.stallTarget(cur, bw.measured())?.let {
            recoveryCap.value = it
            lastDownshiftAt.value = now
        }
    }
    // The reload happens whether or not the cap moved.
    reloadAt(switching, nextStartTicks, attempt, at)
}

/** Select the exo audio group that matches the server's audio [audioIndex] (direct streams only). */
internal fun applyLocalAudio(resolved: PlaybackSource, exo: ExoPlayer, audioIndex: Int?) {
    if (resolved.isHls || audioIndex == null) return
    // Maps the server's audio index to its place in the source's track list, which is then used to
    // pick among exo's audio groups. For example, tracks indexed 1, 3 and 4 with audioIndex 3 give
    // ordinal 1, the second group. An unknown index gives -1, which getOrNull turns into null, so
    // nothing changes.
    val ordinal = resolved.audioTracks.indexOfFirst { it.index == audioIndex }
    val group = exo.currentTracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }.getOrNull(ordinal) ?: return
    // Already chosen: setting it again would only echo another track change.
    if (group.isSelected) return
    // The override forces track 0 of the matching group and keeps the other track selection
    // parameters as they were.
    exo.trackSelectionParameters = exo.trackSelectionParameters.buildUpon()
        .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, 0))
        .build()
}

/** Registers the progress reporter ([PlayingListener]) on [player]. */
internal fun progressReportEffect(
    player: ExoPlayer,
    scope: CoroutineScope,
    api: Api,
    itemId: String,
    source: PlaybackSource,
    nextStartTicks: MutableState<Long>,
    streamStarted: MutableState<Boolean>,
    effect: DisposableEffectScope,
): DisposableEffectResult {
    val listener = PlayingListener(scope, api, itemId, source, player, streamStarted, nextStartTicks)
    player.addListener(listener)
    return PlayingListenerDisposable(player, listener)
}

/** Reports Stopped for [source] and releases [player] when it leaves ([PlaybackStopDisposable]). */
internal fun playbackStopEffect(
    itemId: String,
    source: PlaybackSource,
    user: User,
    player: ExoPlayer,
    streamStarted: MutableState<Boolean>,
    nextStartTicks: MutableState<Long>,
    api: Api,
    effect: DisposableEffectScope,
): DisposableEffectResult = PlaybackStopDisposable(itemId, source, user, player, streamStarted, nextStartTicks, api)

/** The Quality button: opens the quality sheet in place of the other sheets. */
internal fun onQualityClick(
    onQuality: () -> Unit,
    needsResume: MutableState<Boolean>,
    showQuality: MutableState<Boolean>,
    diagnosticsVisible: MutableState<Boolean>,
    audioIndex: MutableState<Int?>,
    audioMismatch: MutableState<Boolean>,
    firstIsLive: MutableState<Boolean>,
    showAudio: MutableState<Boolean>,
) {
    // onQuality runs first, then the audio sheet and diagnostics are closed so only the quality
    // sheet shows.
    onQuality()
    showAudio.value = false
    diagnosticsVisible.value = false
    showQuality.value = true
}

/** Retry with a source at hand: start again where the player stood. */
internal fun retryWithSource(
    source: PlaybackSource,
    scope: CoroutineScope,
    error: MutableState<String?>,
    audioIndex: MutableState<Int?>,
    position: MutableState<Long>,
    reconnecting: MutableState<Boolean>,
    player: MutableState<Player?>,
    api: Api,
    itemId: String,
    initTicks: MutableState<Long>,
    pendingAutoSync: MutableState<Boolean>,
    was: MutableState<String?>,
    attempt: MutableState<Int>,
    switching: MutableState<Boolean>,
) {
    reconnecting.value = false
    // The live player's position is preferred, and the last polled position is the fallback when
    // there is none. For example, 90 000 ms becomes 900 000 000 ticks.
    initTicks.value = (player.value?.currentPosition ?: position.value) * 10_000L
    // retryPlayback clears the error and bumps attempt, so the resolve effect starts a new source
    // at initTicks.
    retryPlayback(scope, error, audioIndex, api, itemId, initTicks, pendingAutoSync, was, attempt, switching)
}

/** Retry: clear the error and resolve again from [initTicks]. */
internal fun retryPlayback(
    scope: CoroutineScope,
    error: MutableState<String?>,
    audioIndex: MutableState<Int?>,
    api: Api,
    itemId: String,
    initTicks: MutableState<Long>,
    pendingAutoSync: MutableState<Boolean>,
    was: MutableState<String?>,
    attempt: MutableState<Int>,
    switching: MutableState<Boolean>,
) {
    error.value = null
    switching.value = true
    // No source or per-item state is reset, so the resolve effect takes its same-item path and
    // keeps the audio and subtitle choices.
    attempt.value++
}

/** Next episode: the screen's item becomes [nextEpisode], played from its start. */
internal fun onNextEpisodeSelected(
    scope: CoroutineScope,
    nextEpisode: MutableState<Item?>,
    chapterList: MutableState<List<Chapter>>,
    api: Api,
    itemId: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // A null next episode makes this do nothing, which also covers a second tap after the first
    // one cleared it.
    val next = nextEpisode.value ?: return
    nextEpisode.value = null
    // Cleared at once so the up-next trigger is not computed from the previous item's chapters.
    chapterList.value = emptyList()
    // Changing the id restarts the resolve and metadata effects, and the resolve effect's new-item
    // branch clears the per-item state.
    itemId.value = next.id
}

/** A subtitle menu entry: load its cues (or open the online pick for [ONLINE_PICK_INDEX]). */
internal fun onSubtitleSelected(
    info: SubtitleTrackInfo,
    subtitleState: MutableState<SubtitleManager?>,
    itemId: String,
    scope: CoroutineScope,
    api: Api,
    menuExpanded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedTrack: MutableState<SubtitleTrackInfo?>,
    player: ExoPlayer?,
    streamStarted: MutableState<Boolean>,
    nextStartTicks: MutableState<Long>,
    dialogOpen: MutableState<Boolean>,
    subtitleList: MutableState<List<SubtitleTrackInfo>>,
    chapterList: MutableState<List<Chapter>>,
) {
    // The menu closes on every pick, including the online picker and when no subtitle manager
    // exists yet.
    menuExpanded.value = false
    if (info.index == ONLINE_PICK_INDEX) {
        dialogOpen.value = true
        return
    }
    val manager = subtitleState.value ?: return
    selectedTrack.value = info
    loadCues(scope, manager, info, null, loading, error)
}

/** Load [info] (or the online [pick]) into [manager]; a failure is told in [error]. */
internal fun loadCues(
    scope: CoroutineScope,
    manager: SubtitleManager,
    info: SubtitleTrackInfo?,
    pick: String?,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Cleared before launching so an earlier failure message does not stay up during the new load.
    error.value = null
    scope.launch {
        loading.value = true
        if (!manager.load(info, pick)) error.value = "Couldn’t load these subtitles."
        loading.value = false
    }
}

/** Send the Stopped report and stop the server's transcode ([StoppedReport]). */
internal suspend fun reportStop(api: Api, body: JSONObject, hls: Boolean, deviceId: String, playSessionId: String) =
    StoppedReport(api, body, hls, deviceId, playSessionId).run()
