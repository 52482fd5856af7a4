/*
 * Plays a PlayRequest full screen with one ExoPlayer. The index idx picks the current item from
 * the request, and every change of idx restarts playback, focus memory, watch marking and the
 * guide fetch. A single focusable Box reads all remote keys. It first passes them to whichever
 * panel is open (channel list, settings or control bar), then applies the general bindings, which
 * differ between live and on-demand requests. Timers keyed on counters hide the info bar and the
 * panels after a stretch with no key presses, and a poll loop copies the player's position and
 * duration into state for the bars.
 */
package online.dorlelio.player.ui

import android.app.Activity
import android.view.ViewGroup
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import online.dorlelio.player.AppViewModel
import online.dorlelio.player.EpgItem
import online.dorlelio.player.PlayItem
import online.dorlelio.player.PlayRequest

/**
 * Label and PlayerView resize mode, in order. The aspect state is an index into this list, and
 * stepping wraps around its ends.
 */
private val ASPECTS = listOf(
    "Sığdır" to AspectRatioFrameLayout.RESIZE_MODE_FIT,
    "Doldur" to AspectRatioFrameLayout.RESIZE_MODE_FILL,
    "Yakınlaştır" to AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
)
/**
 * Playback speeds for on-demand items. The speed state starts at the index of 1f, which is 2.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)
/**
 * Control-bar labels in runButton order (index 0 to 6). ControlBar replaces the label at index 2
 * with a play or pause label, depending on the paused state.
 */
private val BUTTONS = listOf("⏮ Önceki", "-10 sn", "⏯", "+10 sn", "Sonraki ⏭", "Ses / Altyazı", "Oran")
/**
 * Android's digit key codes are consecutive, so code - DIGITS.first gives the digit itself. For
 * example, KEYCODE_5 minus KEYCODE_0 is 5.
 */
private val DIGITS = (android.view.KeyEvent.KEYCODE_0..android.view.KeyEvent.KEYCODE_9)
/**
 * Number-pad digit codes, also consecutive, so they are mapped the same way as the main digit
 * keys.
 */
private val NUMPAD = (android.view.KeyEvent.KEYCODE_NUMPAD_0..android.view.KeyEvent.KEYCODE_NUMPAD_9)

/** Selectable tracks of one type from the player's current tracks. */
@OptIn(UnstableApi::class)
private fun trackOpts(t: Tracks, type: Int): List<TrackOpt> = t.groups.filter { it.type == type }.flatMap { g ->
    (0 until g.length).filter { g.isTrackSupported(it) }.map { i ->
        val f = g.getTrackFormat(i)
        // The label falls back from the format label to the language, then to "Parça n", where n
        // counts from 1 within that group. The selected flag reflects what the player currently
        // plays.
        TrackOpt(g, i, f.label ?: f.language ?: "Parça ${i + 1}", g.isTrackSelected(i))
    }
}

/**
 * Formats a wall-clock time in milliseconds as hours and minutes in the device locale. A new
 * formatter is made on every call.
 */
private fun clock(ms: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

/**
 * Whole seconds, with negative input clamped to 0. For example, 3,725,000 ms becomes 3725 s and
 * prints "1:02:05", 65,000 ms prints "01:05", and -5 ms prints "00:00".
 */
private fun duration(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%02d:%02d".format(s / 60, s % 60)
}

/** Tam ekran oynatıcı: canlı kanal, film ve bölüm isteklerini media3 ile oynatır. */
@OptIn(UnstableApi::class)
@Composable
fun PlayerScreen(vm: AppViewModel, req: PlayRequest, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val view = LocalView.current
    // Keyed on the request, so a new request restarts at its start index. Every change of idx
    // changes item and re-runs the LaunchedEffect(item) below.
    var idx by remember(req) { mutableIntStateOf(req.start) }
    // Every item of the request is materialised once per request, so idx always indexes this list.
    val all = remember(req) { List(req.size) { req.itemAt(it) } }
    val item = all[idx]
    // Kanal listesi paneli için kategoriler (altyazı = kategori adı), istek sırasıyla.
    val cats = remember(req) { all.indices.groupBy { all[it].subtitle }.toList() }
    var err by remember { mutableStateOf<String?>(null) }
    var tracks by remember { mutableStateOf(Tracks.EMPTY) }
    var pos by remember { mutableLongStateOf(0L) }
    var dur by remember { mutableLongStateOf(0L) }
    var paused by remember { mutableStateOf(false) }
    // At most one panel is open at a time. NONE means the key handler goes straight to the general
    // bindings.
    var panel by remember { mutableStateOf(Panel.NONE) }
    var aspect by remember { mutableIntStateOf(0) }
    var speed by remember { mutableIntStateOf(SPEEDS.indexOf(1f)) }
    var full by remember { mutableStateOf(false) }
    // A counter, not a flag. Each increment restarts the 5-second info-bar effect, so the bar
    // stays up for 5 s after the last increment.
    var infoTick by remember { mutableIntStateOf(0) }
    var showInfo by remember { mutableStateOf(false) }
    // Incremented on every KeyDown, including repeats. It is a key of the panel-hiding effect, so
    // any press restarts that panel's timeout.
    var keyTick by remember { mutableIntStateOf(0) }
    // Digits typed for a channel jump. Input is capped at the last four, and the string is empty
    // when nothing is pending.
    var num by remember { mutableStateOf("") }
    var row by remember { mutableIntStateOf(0) }       // ayar satırı / kontrol düğmesi
    var onBar by remember { mutableStateOf(false) }    // kontrol çubuğunda ilerleme çubuğu seçili
    var catCol by remember { mutableStateOf(false) }   // kanal listesinde kategori sütunu seçili
    var chCat by remember { mutableIntStateOf(0) }
    var chSel by remember { mutableIntStateOf(0) }
    // Set when a held OK has fired its long action, so the matching release does not also fire the
    // short action. The release then clears it.
    var longDone by remember { mutableStateOf(false) }
    var epg by remember { mutableStateOf<List<EpgItem>>(emptyList()) }
    val banner = vm.banner
    // Read only when first composed. The banner effect below clears it after the banner's
    // playerSeconds.
    var bannerOn by remember { mutableStateOf(banner?.inPlayer == true) }
    val focus = remember { FocusRequester() }

    // Remembered without a key, so one player serves every item and request for this composable's
    // lifetime. It is released in the DisposableEffect below.
    val exo = remember { ExoPlayer.Builder(ctx).build().apply { playWhenReady = true } }
    // Turns player callbacks into state: errors become the message shown centre screen, track
    // changes feed the settings rows, and playWhenReady drives the control bar's play/pause label.
    DisposableEffect(exo) {
        val l = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { err = "Yayın açılamadı (${error.errorCodeName})" }
            override fun onTracksChanged(t: Tracks) { tracks = t }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { paused = !playWhenReady }
        }
        exo.addListener(l)
        onDispose { exo.removeListener(l); exo.release() }
    }
    // Starts the current item from scratch after clearing any shown error. It is used when the
    // item changes and by the "Yayını yenile" row.
    fun reload() {
        err = null
        exo.setMediaItem(MediaItem.fromUri(item.url))
        exo.prepare()
        exo.play()
    }
    // Runs each time the current item changes. Playback starts first, then the item's key is
    // remembered for focus restore on close. Only live items with a channel id of 0 or more are
    // marked as watched. The info bar is then shown, and the guide is fetched last, only for items
    // with a channel id.
    LaunchedEffect(item) {
        reload()
        vm.rememberFocus(item.key)
        if (req.live && item.channelId >= 0) vm.markWatched(item.channelId)
        infoTick++
        epg = if (item.channelId >= 0) vm.epg(item.channelId) else emptyList()
    }
    // The > 0 check keeps the initial 0 from showing the bar. A new tick cancels the running
    // delay, so the 5 s count starts over.
    LaunchedEffect(infoTick) { if (infoTick > 0) { showInfo = true; delay(5000); showInfo = false } }
    // Runs for the whole time the player is on screen. After the initial focus request, it copies
    // position and duration into state every 500 ms.
    LaunchedEffect(Unit) {
        // After the screens below have taken their first focus (their own delays are shorter).
        delay(150)
        // requestFocus throws if the requester is not attached yet. In that case the failure is
        // swallowed and focus is not taken.
        runCatching { focus.requestFocus() }
        while (true) {
            pos = exo.currentPosition
            // The player reports an unset time, a negative constant, while the duration is
            // unknown. Clamping to 0 makes the bars treat that as "no duration".
            dur = exo.duration.coerceAtLeast(0)
            delay(500)
        }
    }
    // The player banner is shown once, for playerSeconds, and only if it was on when the player
    // opened.
    LaunchedEffect(Unit) { if (bannerOn && banner != null) { delay(banner.playerSeconds * 1000L); bannerOn = false } }
    // Keyed on both the panel and keyTick, so each key press cancels and restarts the wait. The
    // channel list closes after 15 s of no keys and the control bar after 7 s. Settings has no
    // timeout.
    LaunchedEffect(panel, keyTick) {
        when (panel) {
            Panel.CHANNELS -> { delay(15_000); panel = Panel.NONE }
            Panel.CONTROLS -> { delay(7_000); panel = Panel.NONE }
            else -> {}
        }
    }
    // Hides or shows the system bars through the window's insets controller. If the context is not
    // an Activity, nothing happens.
    LaunchedEffect(full) {
        val w = (ctx as? Activity)?.window ?: return@LaunchedEffect
        val c = WindowCompat.getInsetsController(w, view)
        if (full) c.hide(WindowInsetsCompat.Type.systemBars()) else c.show(WindowInsetsCompat.Type.systemBars())
    }

    // Live requests wrap around. With 5 items, index 4 plus 1 gives 0, and index 0 minus 1 gives
    // (-1 + 5) % 5 = 4. On-demand requests ignore steps past either end.
    fun step(d: Int) {
        val n = idx + d
        if (req.live) idx = (n + req.size) % req.size else if (n in 0 until req.size) idx = n
    }
    // The target is clamped to 0, and to the duration when one is known. pos is set at once so the
    // bars move before the next 500 ms poll.
    fun seek(ms: Long) {
        val d = exo.duration
        exo.seekTo((exo.currentPosition + ms).coerceAtLeast(0).let { if (d > 0) it.coerceAtMost(d) else it })
        pos = exo.currentPosition
    }
    // Decides from playWhenReady rather than the paused state. The listener then updates paused
    // from the same change.
    fun togglePlay() { if (exo.playWhenReady) exo.pause() else exo.play() }
    // The typed number is 1-based. "12" becomes index 11, and it is used only when the request has
    // more than 11 items. "0" or an out-of-range number is dropped. The buffer is cleared in every
    // case.
    fun jump() {
        val n = num.toIntOrNull()?.minus(1)
        num = ""
        if (n != null && n in 0 until req.size) idx = n
    }
    // Jumps automatically 2 s after the last digit. Each new digit changes num and restarts the
    // wait.
    LaunchedEffect(num) { if (num.isNotEmpty()) { delay(2000); jump() } }
    // A null option disables the whole track type, which is how subtitles are turned off.
    // Otherwise the type is enabled and pinned to the given track of its group.
    fun select(opt: TrackOpt?, type: Int) {
        val b = exo.trackSelectionParameters.buildUpon()
        exo.trackSelectionParameters = if (opt == null) b.setTrackTypeDisabled(type, true).build()
        else b.setTrackTypeDisabled(type, false).setOverrideForType(TrackSelectionOverride(opt.group.mediaTrackGroup, opt.index)).build()
    }
    // Opens the list at the category that holds the current item and at that item's position
    // within it. If the item is not found, it falls back to 0. onCats picks which column gets the
    // selection.
    fun openChannels(onCats: Boolean) {
        chCat = cats.indexOfFirst { idx in it.second }.coerceAtLeast(0)
        chSel = cats.getOrNull(chCat)?.second?.indexOf(idx)?.coerceAtLeast(0) ?: 0
        catCol = onCats
        panel = Panel.CHANNELS
    }
    // Only items with a channel id of 0 or more can be favourites. For other items the call does
    // nothing.
    fun toggleFav(i: Int) { all[i].channelId.takeIf { it >= 0 }?.let { vm.toggleFav(it) } }

    // Recomputed from the latest tracks on every recomposition, so the settings rows always show
    // what the player reports.
    val audio = trackOpts(tracks, C.TRACK_TYPE_AUDIO)
    val subs = trackOpts(tracks, C.TRACK_TYPE_TEXT)
    // Each row's step takes -1 or +1. The order matters: rows[0] must stay the aspect row, which
    // the "Oran" button and the Z key step, and the "Ses / Altyazı" button opens at row 1, audio.
    // The speed and favourite rows appear only for on-demand items or channel items respectively.
    val rows = buildList {
        add(SettingRow("Görüntü oranı", ASPECTS[aspect].first) { aspect = (aspect + it + ASPECTS.size) % ASPECTS.size })
        // Cycles from the selected track. With 3 tracks and index 2 selected, +1 gives (2 + 1 + 3)
        // % 3 = 0. With none selected, indexOfFirst is -1, so +1 picks index 0.
        add(SettingRow("Ses", audio.firstOrNull { it.selected }?.label ?: "—") { d ->
            if (audio.isNotEmpty()) select(audio[(audio.indexOfFirst { it.selected } + d + audio.size) % audio.size], C.TRACK_TYPE_AUDIO)
        })
        add(SettingRow("Altyazı", subs.firstOrNull { it.selected }?.label ?: "Kapalı") { d ->
            val opts = listOf(null) + subs
            // Index 0 of opts means off, so the current position is the selected index plus 1, and
            // off maps to 0. With 2 subtitles and off, -1 gives (-1 + 1 - 1 + 3) % 3 = 2, which is
            // the second subtitle.
            select(opts[(subs.indexOfFirst { it.selected } + 1 + d + opts.size) % opts.size], C.TRACK_TYPE_TEXT)
        })
        // Only on-demand items can change speed, and the choice wraps around SPEEDS in both
        // directions.
        if (!req.live) add(SettingRow("Oynatma hızı", "${SPEEDS[speed]}x") {
            speed = (speed + it + SPEEDS.size) % SPEEDS.size
            exo.setPlaybackSpeed(SPEEDS[speed])
        })
        if (item.channelId >= 0) add(SettingRow("Favori", if (vm.isFav(item.channelId)) "Çıkar" else "Ekle") { vm.toggleFav(item.channelId) })
        add(SettingRow("Tam ekran", if (full) "Açık" else "Kapalı") { full = !full })
        add(SettingRow("Yayını yenile", "↻") { reload() })
    }
    // Button indices follow BUTTONS. Index 5 opens settings at row 1, the audio row. Index 6
    // ("Oran") and any higher index step the aspect row.
    fun runButton(b: Int) {
        when (b) {
            0 -> step(-1)
            1 -> seek(-10_000)
            2 -> togglePlay()
            3 -> seek(10_000)
            4 -> step(1)
            5 -> { row = 1; panel = Panel.SETTINGS }
            else -> rows[0].step(1)
        }
    }

    // OK: kısa basış bırakınca, basılı tutma tekrarlayan KeyDown ile (bir kez).
    fun center(down: Boolean, repeat: Int, short: () -> Unit, long: (() -> Unit)?): Boolean {
        // A KeyDown with repeatCount above 0 means OK is held, and the long action fires once per
        // hold. On release, the short action runs only if no long action fired. When long is null,
        // a hold simply acts as a short press on release. The function always reports the key as
        // consumed.
        if (down) { if (repeat > 0 && long != null && !longDone) { longDone = true; long() } }
        else if (longDone) longDone = false else short()
        return true
    }

    // Up and Down move within the active column, clamped at both ends, and changing category
    // resets the channel selection to its top. n is the size of the current category. Left and
    // Right switch columns.
    fun channelsKey(k: Key, n: Int): Boolean {
        when (k) {
            Key.DirectionUp -> if (catCol) { chCat = (chCat - 1).coerceAtLeast(0); chSel = 0 } else chSel = (chSel - 1).coerceAtLeast(0)
            Key.DirectionDown -> if (catCol) { chCat = (chCat + 1).coerceAtMost(cats.size - 1); chSel = 0 } else chSel = (chSel + 1).coerceAtMost(n - 1)
            Key.DirectionLeft -> catCol = true
            Key.DirectionRight -> catCol = false
            else -> return false
        }
        return true
    }
    // Left and Right step the selected row's value, Up and Down move between rows, and Menu closes
    // the panel. Any other key is left for the general bindings.
    fun settingsKey(k: Key): Boolean {
        when (k) {
            Key.DirectionUp -> row = (row - 1).coerceAtLeast(0)
            Key.DirectionDown -> row = (row + 1).coerceAtMost(rows.size - 1)
            Key.DirectionLeft -> rows.getOrNull(row)?.step?.invoke(-1)
            Key.DirectionRight -> rows.getOrNull(row)?.step?.invoke(1)
            Key.Menu -> panel = Panel.NONE
            else -> return false
        }
        return true
    }
    // Up moves the selection onto the progress bar and Down moves it back to the buttons. On the
    // bar, Left and Right seek 10 s instead of moving between buttons.
    fun controlsKey(k: Key): Boolean {
        when (k) {
            Key.DirectionLeft -> if (onBar) seek(-10_000) else row = (row - 1).coerceAtLeast(0)
            Key.DirectionRight -> if (onBar) seek(10_000) else row = (row + 1).coerceAtMost(BUTTONS.size - 1)
            Key.DirectionUp -> onBar = true
            Key.DirectionDown -> onBar = false
            else -> return false
        }
        return true
    }

    // Back undoes one layer at a time: first an open panel, then a pending number, and only then
    // does it close the player.
    BackHandler {
        if (panel != Panel.NONE) panel = Panel.NONE else if (num.isNotEmpty()) num = "" else onClose()
    }

    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .focusRequester(focus)
            .focusable()
            .onKeyEvent { ev ->
                val down = ev.type == KeyEventType.KeyDown
                // Only KeyDown and KeyUp are handled. Any other event type is left unconsumed.
                if (!down && ev.type != KeyEventType.KeyUp) return@onKeyEvent false
                val code = ev.nativeKeyEvent.keyCode
                val repeat = ev.nativeKeyEvent.repeatCount
                val isCenter = ev.key == Key.DirectionCenter || ev.key == Key.Enter || ev.key == Key.NumPadEnter
                // Back and Escape are not consumed here, so the BackHandler above decides what
                // they do.
                if (ev.key == Key.Back || ev.key == Key.Escape) return@onKeyEvent false
                if (down) keyTick++
                // Panellerin kendi tuşları
                val list = cats.getOrNull(chCat)?.second.orEmpty()
                // A panel gets the key first. OK always ends in that panel's center call. Other
                // keys return only if the panel used them, and otherwise fall through to the
                // general bindings below, so Menu still works while the channel list is open.
                when (panel) {
                    // A short OK on the category column moves to the channel column. On the
                    // channel column it plays the selected channel and closes the list. Holding OK
                    // toggles the selected channel's favourite.
                    Panel.CHANNELS -> if (isCenter) return@onKeyEvent center(down, repeat,
                        { if (catCol) catCol = false else list.getOrNull(chSel)?.let { idx = it; panel = Panel.NONE } },
                        { if (!catCol) list.getOrNull(chSel)?.let { toggleFav(it) } })
                    else if (down && channelsKey(ev.key, list.size)) return@onKeyEvent true
                    Panel.SETTINGS -> if (isCenter) return@onKeyEvent center(down, repeat, { rows.getOrNull(row)?.step?.invoke(1) }, null)
                    else if (down && settingsKey(ev.key)) return@onKeyEvent true
                    Panel.CONTROLS -> if (isCenter) return@onKeyEvent center(down, repeat, { if (onBar) togglePlay() else runButton(row) }, null)
                    else if (down && controlsKey(ev.key)) return@onKeyEvent true
                    Panel.NONE -> {}
                }
                // Reached only with no panel open, because every panel handles OK itself. A
                // pending number jumps on release. On live, a short press opens the channel list
                // and a hold toggles the current channel's favourite. On-demand OK toggles play
                // and pause.
                if (isCenter) {
                    return@onKeyEvent when {
                        num.isNotEmpty() -> { if (!down) jump(); true }
                        req.live -> center(down, repeat, { openChannels(false) }, { toggleFav(idx) })
                        else -> center(down, repeat, { togglePlay() }, null)
                    }
                }
                // KeyUp is consumed only for digits, matching their KeyDown. Other releases pass
                // through.
                if (!down) return@onKeyEvent code in DIGITS || code in NUMPAD
                // A held arrow or seek key repeats with 30 s jumps instead of 10 s.
                val skip = if (repeat > 0) 30_000L else 10_000L
                when {
                    // Digits are taken only on live. takeLast(4) keeps the newest four, so typing
                    // 5 after "1234" gives "2345".
                    code in DIGITS && req.live -> num = (num + (code - DIGITS.first)).takeLast(4)
                    code in NUMPAD && req.live -> num = (num + (code - NUMPAD.first)).takeLast(4)
                    ev.key == Key.ChannelUp || ev.key == Key.MediaNext -> step(1)
                    ev.key == Key.ChannelDown || ev.key == Key.MediaPrevious -> step(-1)
                    // These keys toggle settings, which always opens at the first row.
                    ev.key == Key.Menu || ev.key == Key.Captions || ev.key == Key.MediaAudioTrack ->
                        panel = if (panel == Panel.SETTINGS) Panel.NONE else { row = 0; Panel.SETTINGS }
                    ev.key == Key.Info -> infoTick++
                    ev.key == Key.F -> full = !full
                    ev.key == Key.Z -> rows[0].step(1)
                    // Live arrow keys: Up goes to the next channel and Down to the previous. Left
                    // opens the list on the category column. Right opens settings. Guide opens the
                    // list on the channel column.
                    req.live -> when (ev.key) {
                        Key.DirectionUp -> step(1)
                        Key.DirectionDown -> step(-1)
                        Key.DirectionLeft -> openChannels(true)
                        Key.DirectionRight -> { row = 0; panel = Panel.SETTINGS }
                        Key.Guide -> openChannels(false)
                        else -> return@onKeyEvent false
                    }
                    else -> when (ev.key) {
                        Key.DirectionLeft, Key.MediaRewind -> seek(-skip)
                        Key.DirectionRight, Key.MediaFastForward -> seek(skip)
                        Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> togglePlay()
                        // Either vertical arrow opens the control bar with the play/pause button
                        // (index 2) selected and the bar itself unselected.
                        Key.DirectionUp, Key.DirectionDown -> { onBar = false; row = 2; panel = Panel.CONTROLS }
                        else -> return@onKeyEvent false
                    }
                }
                // Every branch that reaches this point has used the key.
                true
            }
            .pointerInput(req.live) {
                // On live, a tap shows the info bar. On-demand, a tap toggles the control bar, and
                // a double tap seeks 10 s back or forward depending on which half of the screen
                // was tapped.
                detectTapGestures(
                    onTap = { if (req.live) infoTick++ else panel = if (panel == Panel.CONTROLS) Panel.NONE else Panel.CONTROLS },
                    onDoubleTap = { o -> if (!req.live) seek(if (o.x > size.width / 2) 10_000 else -10_000) },
                )
            },
    ) {
        // The PlayerView has no controller and can never take focus, so remote keys always reach
        // the focusable Box above. The update block re-applies the resize mode whenever aspect
        // changes.
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    useController = false
                    isFocusable = false
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    player = exo
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { it.resizeMode = ASPECTS[aspect].second },
        )
        // The last playback error stays on screen until reload clears it.
        err?.let { Text(it, Modifier.align(Alignment.Center).padding(40.dp), color = Pal.live, fontSize = 20.sp) }
        if (num.isNotEmpty()) {
            Text(num, Modifier.align(Alignment.TopEnd).padding(32.dp).background(Color(0xCC000000), RoundedCornerShape(10.dp))
                .padding(horizontal = 22.dp, vertical = 8.dp), fontSize = 44.sp, fontWeight = FontWeight.Bold)
        }
        if (bannerOn && banner != null) InPlayerBanner(banner, Modifier.align(Alignment.TopStart).padding(24.dp))
        // Shown during the info timer and for as long as the control bar is open. The bar's bottom
        // padding leaves room for it.
        if (showInfo || panel == Panel.CONTROLS) {
            InfoBar(item.title, item.subtitle, item.logo, req.live, epg, pos, dur, Modifier.align(Alignment.BottomCenter))
        }
        when (panel) {
            // Only the selected category's items are passed, each with its global index. The panel
            // uses that index for numbering and for marking the item that is playing.
            Panel.CHANNELS -> ChannelPanel(cats.map { it.first }, cats.getOrNull(chCat)?.second.orEmpty().map { all[it] to it },
                chCat, chSel, catCol, idx, vm, Modifier.align(Alignment.CenterStart))
            Panel.SETTINGS -> SettingsPanel(rows, row, Modifier.align(Alignment.CenterEnd))
            // A tap on the progress bar seeks to an absolute position, and pos is updated at once.
            Panel.CONTROLS -> ControlBar(row, onBar, paused, pos, dur, { exo.seekTo(it); pos = it }, Modifier.align(Alignment.BottomCenter))
            Panel.NONE -> {}
        }
    }
}

/**
 * Fills a bottom bar with the item's title, subtitle and logo. Live items add the current and next
 * guide entries, a badge and the clock. On-demand items show position over duration.
 */
@Composable
private fun InfoBar(
    title: String, subtitle: String, logo: String, live: Boolean, epg: List<EpgItem>, pos: Long, dur: Long, modifier: Modifier,
) {
    val now = System.currentTimeMillis()
    // Takes the first entry in list order whose range covers now. next is the first entry that
    // starts at or after that entry's end, or at or after now when nothing is on.
    val cur = epg.firstOrNull { it.start <= now && now < it.end }
    val next = epg.firstOrNull { it.start >= (cur?.end ?: now) }
    Row(
        modifier.fillMaxWidth().background(Color(0xD9000000)).padding(horizontal = 36.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (logo.isNotBlank()) {
            AsyncImage(logo, title, Modifier.size(96.dp, 64.dp), contentScale = ContentScale.Fit)
            Spacer(Modifier.width(18.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle.isNotBlank()) Text(subtitle, color = Pal.muted, fontSize = 15.sp, maxLines = 1)
            if (live) {
                cur?.let { Text("Şimdi  ${clock(it.start)}–${clock(it.end)}  ${it.title}", fontSize = 15.sp, maxLines = 1) }
                next?.let { Text("Sonra  ${clock(it.start)}  ${it.title}", color = Pal.muted, fontSize = 15.sp, maxLines = 1) }
            } else {
                Text("${duration(pos)} / ${duration(dur)}", color = Pal.muted, fontSize = 15.sp)
            }
        }
        if (live) {
            LiveBadge()
            Spacer(Modifier.width(14.dp))
            Text(clock(now), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Two columns: categories on the left, the selected category's channels on the right. The
 * selection is drawn with fill, and the playing channel with bold accent text.
 */
@Composable
private fun ChannelPanel(
    cats: List<String>, list: List<Pair<PlayItem, Int>>, cat: Int, sel: Int, catCol: Boolean,
    playing: Int, vm: AppViewModel, modifier: Modifier,
) {
    val catState = rememberLazyListState()
    val chState = rememberLazyListState()
    // Scrolls so the selection sits about three rows from the top. For example, category 10
    // scrolls to item 7, and any value under 3 scrolls to 0.
    LaunchedEffect(cat) { catState.scrollToItem((cat - 3).coerceAtLeast(0)) }
    LaunchedEffect(cat, sel) { chState.scrollToItem((sel - 3).coerceAtLeast(0)) }
    Row(modifier.fillMaxHeight().background(Color(0xE6000000)).padding(18.dp)) {
        LazyColumn(Modifier.width(220.dp), catState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            itemsIndexed(cats) { i, c -> PanelLine(c.ifBlank { "Kanallar" }, i == cat, catCol && i == cat) }
        }
        Spacer(Modifier.width(12.dp))
        LazyColumn(Modifier.width(320.dp), chState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            itemsIndexed(list) { i, (p, k) ->
                val fav = p.channelId >= 0 && vm.isFav(p.channelId)
                // The number shown is the global index plus 1, the same number typed on the remote
                // to jump to that channel.
                PanelLine("${k + 1}  ${p.title}${if (fav) "  ★" else ""}", k == playing, !catCol && i == sel)
            }
        }
    }
}

/**
 * Draws one line of the channel panel. A selected line gets an accent fill with dark text. A
 * marked line (the playing item) gets bold accent text when it is not also selected.
 */
@Composable
private fun PanelLine(text: String, marked: Boolean, selected: Boolean) {
    Text(
        text,
        Modifier.fillMaxWidth().background(if (selected) Pal.accent else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Pal.bg else if (marked) Pal.accent else Color.White,
        fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
        fontWeight = if (marked) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Lists each row's label and value. The selected row is filled with the accent colour, and its
 * non-empty value is wrapped in arrows to show that Left and Right change it.
 */
@Composable
private fun SettingsPanel(rows: List<SettingRow>, sel: Int, modifier: Modifier) {
    Column(
        modifier.width(380.dp).fillMaxHeight().background(Color(0xE6000000)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Oynatıcı ayarları", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        rows.forEachIndexed { i, r ->
            val on = i == sel
            Row(
                Modifier.fillMaxWidth().background(if (on) Pal.accent else Pal.card, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Text(r.label, Modifier.weight(1f), color = if (on) Pal.bg else Color.White, fontSize = 16.sp)
                Text(if (on && r.value.isNotEmpty()) "‹ ${r.value} ›" else r.value, color = if (on) Pal.bg else Pal.muted, fontSize = 16.sp)
            }
        }
    }
}

@Composable
private fun ControlBar(sel: Int, onBar: Boolean, paused: Boolean, pos: Long, dur: Long, seekTo: (Long) -> Unit, modifier: Modifier) {
    Column(modifier.fillMaxWidth().padding(start = 36.dp, end = 36.dp, bottom = 130.dp)) {
        // The fill fraction is clamped to 0..1 and is 0 while the duration is unknown. For
        // example, 30 s of 120 s gives 0.25.
        val frac = if (dur > 0) (pos.toFloat() / dur).coerceIn(0f, 1f) else 0f
        Box(
            Modifier.fillMaxWidth().height(if (onBar) 12.dp else 8.dp).background(Pal.line, RoundedCornerShape(6.dp))
                .pointerInput(dur) { detectTapGestures { o -> if (dur > 0) seekTo((dur * (o.x / size.width)).toLong()) } },
        ) {
            Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(if (onBar) Pal.accent else Color.White, RoundedCornerShape(6.dp)))
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            BUTTONS.forEachIndexed { i, b ->
                val on = !onBar && i == sel
                Text(
                    if (i == 2) (if (paused) "▶ Oynat" else "⏸ Duraklat") else b,
                    Modifier.background(if (on) Pal.accent else Color(0xCC000000), RoundedCornerShape(20.dp))
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    color = if (on) Pal.bg else Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
