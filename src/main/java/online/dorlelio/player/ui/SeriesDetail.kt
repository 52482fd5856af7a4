/*
 * Shows a series detail screen: a fixed left column with the poster, name, rating and plot over a
 * dimmed backdrop, and a right column with season chips above the selected season's episode list.
 * Episodes load once per show id through vm.episodes. While the map is null a spinner shows, an
 * error message replaces the list, and the selected season starts at the map's first key. D-pad
 * focus links the first season chip and the first episode in both directions. Picking an episode
 * stores its focus key with vm.rememberFocus, then passes a PlayRequest from episodeRequest to
 * onPlay.
 */
package online.dorlelio.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import online.dorlelio.player.AppViewModel
import online.dorlelio.player.Episode
import online.dorlelio.player.Media
import online.dorlelio.player.PlayRequest

@Composable
fun SeriesDetail(vm: AppViewModel, show: Media, onPlay: (PlayRequest) -> Unit, onBack: () -> Unit) {
    // Null means the load has not finished yet; otherwise the map goes from season number to that
    // season's episodes.
    var eps by remember { mutableStateOf<Map<Int, List<Episode>>?>(null) }
    var err by remember { mutableStateOf<String?>(null) }
    // -1 stands for no season; looking it up in the map gives null, so the episode list below
    // comes out empty.
    var season by remember { mutableIntStateOf(-1) }
    val firstChip = remember { FocusRequester() }
    val fm = LocalFocusManager.current

    // Keyed on show.id, so a different show reloads. A CancellationException is rethrown so that
    // leaving the screen cancels the load instead of showing it as an error.
    LaunchedEffect(show.id) {
        err = null
        try {
            val r = vm.episodes(show)
            eps = r
            // The season defaults to the first key in the map's iteration order, for example 1 for
            // keys {1, 2, 3}.
            season = r.keys.firstOrNull() ?: -1
            // An empty result still sets eps, but this message wins in the when below, so the user
            // sees the text and not an empty list.
            if (r.isEmpty()) err = "Bu dizi için bölüm bulunamadı."
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { err = "Bölümler yüklenemedi (${e.message})" }
    }
    // focus initially on the first season chip
    LaunchedEffect(eps) {
        // The delay gives the LazyRow time to compose the first chip. runCatching absorbs the
        // exception requestFocus throws if the requester is still not attached.
        if (!eps.isNullOrEmpty()) { delay(100); runCatching { firstChip.requestFocus() } }
    }
    BackHandler(onBack = onBack)

    Box(Modifier.fillMaxSize().background(Pal.bg), contentAlignment = Alignment.TopStart) {
        // The backdrop is drawn at 35% alpha. The gradient above it is darker on the left (0.95)
        // than on the right (0.85), behind the text column.
        if (show.backdrop.isNotBlank()) {
            AsyncImage(show.backdrop, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.35f)
        }
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(Pal.bg.copy(alpha = 0.95f), Pal.bg.copy(alpha = 0.85f)))))

        Row(
            Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Left info column — fixed 280dp, top-aligned
            Column(
                modifier = Modifier.width(280.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The spacer sits inside the check, so a show without a poster starts directly
                // with its name and no gap.
                if (show.poster.isNotBlank()) {
                    AsyncImage(show.poster, show.name,
                        modifier = Modifier.size(width = 160.dp, height = 232.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                    Spacer(Modifier.height(16.dp))
                }
                Text(show.name, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis, maxLines = 3)
                if (show.rating.isNotBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text("★ ${show.rating}", color = Pal.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                if (show.plot.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(show.plot, color = Pal.muted, fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 8)
                }
            }

            Spacer(Modifier.width(40.dp))

            // Right column — seasons + episodes
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // err is checked before eps because both can be set at once, after an empty
                // result.
                when {
                    err != null -> Text(err!!, color = Pal.live, fontSize = 18.sp)
                    eps == null -> CircularProgressIndicator(color = Pal.accent)
                    else -> {
                        val map = eps!!
                        val seasons = map.keys.toList()
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) { itemsIndexed(seasons) { i, s ->
                            val first = i == 0
                            // The chip is shown as selected when its season equals the current
                            // one. Clicking it only changes season, and that recomposes the list
                            // below.
                            Chip("Sezon $s", s == season,
                                modifier = (if (first) Modifier.focusRequester(firstChip) else Modifier).onPreviewKeyEvent { ev ->
                                    if (ev.type == KeyEventType.KeyDown) when (ev.key) {
                                        Key.DirectionRight -> { fm.moveFocus(FocusDirection.Next); true }
                                        Key.DirectionLeft -> { fm.moveFocus(FocusDirection.Previous); true }
                                        Key.DirectionDown -> { if (first) map[season]?.firstOrNull()?.let { restoreData.requestFocus("E${it.id}") }; true }
                                        else -> false
                                    } else false
                                },
                                onClick = { season = s })
                        } }
                        // Empty when season is -1 or has no entry, and then the LazyColumn renders
                        // nothing.
                        val list = map[season] ?: emptyList()

                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Rows are keyed by episode id, so ids must be unique within a season,
                            // because LazyColumn rejects duplicate keys.
                            itemsIndexed(list, key = { _, e -> e.id }) { i, ep ->
                                // Up from the first episode goes to the first season chip, whose
                                // Down comes back here.
                                EpisodeRow(ep, if (i == 0) Modifier.focusProperties { up = firstChip } else Modifier) {
                                    // The focus key is stored before onPlay so it already exists
                                    // when the screen comes back and focus is restored to this
                                    // row.
                                    vm.rememberFocus("E${ep.id}")
                                    // The request holds the current season only, so the episodes
                                    // after this one play next and none cross into another season.
                                    onPlay(episodeRequest(vm, show, list, i))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Sezon seçici: seçili ya da odaklıyken aksan renginde. */
@Composable
private fun Chip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The ring is off, so focus shows only through the accent fill. The text then turns to the
    // background color to stay readable on it.
    FocusBox(modifier.height(44.dp), shape = RoundedCornerShape(22.dp), base = if (selected) Pal.line else Pal.card,
        focusedColor = Pal.accent, ring = false, onClick = onClick) { f ->
        Text(label, Modifier.padding(horizontal = 20.dp), color = if (f) Pal.bg else if (selected) Pal.accent else Color.White,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Fills the width of the episode list at a fixed 56dp height. A focused row grows slightly, by
 * focusScale 1.02.
 */
@Composable
private fun EpisodeRow(ep: Episode, modifier: Modifier, onClick: () -> Unit) {
    // The requester is registered under "E" plus the episode id, the key used by the chip's Down
    // handler and by vm.rememberFocus.
    val ok = remember { FocusRequester() }; RestoreFocus("E${ep.id}", ok)
    FocusBox(modifier.fillMaxWidth().height(56.dp), focusScale = 1.02f,
        focusRequester = ok,
        onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 56dp label width keeps the titles aligned in one column whatever the episode
            // number's length.
            Text("B${ep.num}", color = Pal.accent, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.width(56.dp))
            // A blank title falls back to "Bölüm" plus the number, for example "Bölüm 3", so no
            // row shows only its label.
            Text(ep.title.ifBlank { "Bölüm ${ep.num}" }, fontSize = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }
}
