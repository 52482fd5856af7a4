/*
 * Decides which screen the app shows and keeps all the navigation state in one composable. That
 * state is the selected tab, the series whose detail is open, the speed-test flag, the active play
 * request and whether the start banner is finished. Logged-out users see the login screen.
 * Logged-in users see the rail and the screen for the current tab. The series detail and speed
 * test open as overlays that keep the remote's focus inside them. The player and the start banner
 * are drawn on top of everything. Each closing path clears its state and sends focus back to a
 * remembered item through restoreData.
 */
package online.dorlelio.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import online.dorlelio.player.ui.BannerOverlay
import online.dorlelio.player.ui.DengeTheme
import online.dorlelio.player.ui.FocusBridge
import online.dorlelio.player.ui.HomeScreen
import online.dorlelio.player.ui.LiveScreen
import online.dorlelio.player.ui.LocalBridge
import online.dorlelio.player.ui.LocalRestore
import online.dorlelio.player.ui.LoginScreen
import online.dorlelio.player.ui.MediaScreen
import online.dorlelio.player.ui.Pal
import online.dorlelio.player.ui.PlayerScreen
import online.dorlelio.player.ui.Rail
import online.dorlelio.player.ui.SeriesDetail
import online.dorlelio.player.ui.SPEED_TEST
import online.dorlelio.player.ui.SettingsScreen
import online.dorlelio.player.ui.SpeedTestScreen
import online.dorlelio.player.ui.TABS
import online.dorlelio.player.ui.movieRequest
import online.dorlelio.player.ui.requestFocus
import online.dorlelio.player.ui.restoreData

/** Başlatıcı etkinlik: giriş ya da ana ekran, sekmeler, dizi ayrıntısı, hız testi ve oynatıcı. */
class MainActivity : ComponentActivity() {
    /**
     * viewModel() is scoped to this activity, so the same AppViewModel instance survives
     * configuration changes and is shared by every screen below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { DengeTheme { App(viewModel()) } }
    }
}

@Composable
private fun App(vm: AppViewModel) {
    // Tab index: 0 is home, 1 is live, 2 is movies, 3 is series, and any other value shows
    // settings, as the when below shows.
    var tab by remember { mutableIntStateOf(0) }
    // The series whose detail overlay is open; null means no detail is shown.
    var show by remember { mutableStateOf<Media?>(null) }
    var speedTest by remember { mutableStateOf(false) }
    // Non-null while the full-screen player is open. Every play callback sets it, and the player's
    // close callback clears it.
    var playing by remember { mutableStateOf<PlayRequest?>(null) }
    // Once true it stays true for this composition. The banner is never shown again, and the
    // key(bannerDone) block below is rebuilt a single time.
    var bannerDone by remember { mutableStateOf(false) }
    // Created once and kept across recompositions; its tab field is synced on every recomposition
    // so it always matches the rail.
    val bridge = remember { FocusBridge(TABS.size) }
    bridge.tab = tab
    // Keyed on the login flag, so it runs again each time that flag changes. It loads the
    // catalogue and verifies the account only when the flag is true.
    LaunchedEffect(vm.loggedIn) { if (vm.loggedIn) { vm.load(); vm.verifyAccount() } }
    val play: (PlayRequest) -> Unit = { playing = it }
    // Series open their detail overlay first. Every other kind goes straight to the player, using
    // the request built by movieRequest.
    val open: (Media) -> Unit = { if (it.kind == Kind.SERIES) show = it else play(movieRequest(vm, it)) }

    CompositionLocalProvider(LocalBridge provides bridge, LocalRestore provides restoreData.value) {
        // Surface stacks its children and gives text its light content colour.
        Surface(Modifier.fillMaxSize(), color = Pal.bg) {
            // When the start banner ends, the screens beneath start over and take their first focus.
            key(bannerDone) { if (!vm.loggedIn) LoginScreen(vm) else {
                // Enabled only away from the home tab, so Back from any other tab returns home. On
                // the home tab this handler does not take Back.
                BackHandler(tab != 0) { tab = 0 }
                Row(Modifier.fillMaxSize()) {
                    Rail(tab) { tab = it }
                    Box(Modifier.weight(1f).fillMaxSize()) {
                        when (tab) {
                            0 -> HomeScreen(vm, play, open) { tab = it }
                            1 -> LiveScreen(vm, play)
                            2 -> MediaScreen(vm.movies, "Tüm Filmler", vm.refreshing, vm.moviesError, { vm.load() }, open)
                            3 -> MediaScreen(vm.series, "Tüm Diziler", vm.refreshing, vm.seriesError, { vm.load() }, open)
                            else -> SettingsScreen(vm) { speedTest = true }
                        }
                    }
                }
                // The detail overlay lets focus leave only while the player is open. On close,
                // focus goes back to the series' own tile through its key.
                show?.let { s -> Overlay({ playing != null }) { SeriesDetail(vm, s, play) { show = null; restoreData.requestFocus(s.key()) } } }
                // The speed test never releases focus while open. Closing it sends focus back to
                // the settings item with the SPEED_TEST id.
                if (speedTest) Overlay({ false }) { SpeedTestScreen { speedTest = false; restoreData.requestFocus(SPEED_TEST) } }
            } }
            // Composed after the key block and outside it, so the player draws over the tabs and
            // overlays and is not rebuilt when bannerDone changes. On close, focus goes to
            // vm.focusId.
            playing?.let { r -> PlayerScreen(vm, r) { playing = null; restoreData.requestFocus(vm.focusId) } }
            val b = vm.banner
            // The start banner needs four things: a banner exists, it is marked for start, the
            // remote is ready, and it has not been dismissed. Dismissing it sets bannerDone, which
            // also rebuilds the screens beneath.
            if (b != null && b.onStart && vm.remoteReady && !bannerDone) Overlay({ false }) { BannerOverlay(b) { bannerDone = true } }
        }
    }
}

/** Shown over the screens beneath, which stay composed: the remote's focus stays inside, unless [free] (the player opens over it). */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Overlay(free: () -> Boolean, content: @Composable () -> Unit) =
    Box(Modifier.focusProperties { exit = { if (free()) FocusRequester.Default else FocusRequester.Cancel } }.focusGroup()) { content() }
