/*
 * Shows a featured carousel of media items as one focusable card that advances on a timer or on a
 * Right key press and opens the shown item on click. Slider owns the only state, an index that the
 * timer and the key handler both write. It clamps that index to the list before use and passes the
 * chosen Media to SlideContent through a crossfade. SlideContent draws the backdrop, a scrim, and
 * the text and poster layout for one item.
 */
package online.dorlelio.player.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import online.dorlelio.player.Kind
import online.dorlelio.player.Media

/** Featured-slider card. Falls back to a backdrop-less gradient when a slide
 *  has no backdrop. Ticks the active index every 6 s and exposes it through a
 *  row of position dots. */
@Composable
fun Slider(items: List<Media>, requester: FocusRequester?, onOpen: (Media) -> Unit) {
    // The list must be non-empty, because the index arithmetic below takes a modulo by n and
    // clamps to n - 1.
    val n = items.size
    var idx by remember { mutableIntStateOf(0) }
    // Keying on idx restarts the six-second delay whenever the index changes, so a manual Right
    // press also resets the countdown; with n = 3 and idx = 2 the tick wraps to (2 + 1) % 3 = 0.
    LaunchedEffect(idx, n) {
        delay(6000)
        idx = (idx + 1) % n
    }
    // Clamps a stale index after the list shrinks, e.g. idx = 4 with n = 3 shows item 2.
    val cur = idx.coerceIn(0, n - 1)
    val m = items[cur]
    // The key lambda advances from cur rather than raw idx, so a press always moves one past the
    // slide on screen, and it returns false for every other key so they are not consumed; the
    // click lambda is rebuilt with m so it opens the current slide.
    FocusBox(
        Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 6.dp)
            .height(260.dp),
        shape = RoundedCornerShape(16.dp),
        focusRequester = requester,
        onKeyDown = remember(cur, n) {
            { k -> if (k == Key.DirectionRight) { idx = (cur + 1) % n; true } else false }
        },
        onClick = remember(onOpen, m) { { onOpen(m) } }
    ) {
        // The crossfade target is the Media object itself, so the fade runs only when the chosen
        // item changes.
        Crossfade(targetState = m, label = "slide") { s -> SlideContent(s) }
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // One dot per item; the active one is an 18 by 8 dp pill and the others are 8 dp
            // circles, since CircleShape rounds the ends of a non-square box.
            repeat(n) { i ->
                Box(
                    Modifier
                        .size(if (i == cur) 18.dp else 8.dp, 8.dp)
                        .background(
                            if (i == cur) Pal.accent else Color(0x66FFFFFF),
                            CircleShape
                        )
                )
            }
        }
    }
}

/**
 * The layers stack in Box order, image first, then the scrim, then the content row.
 */
@Composable
private fun SlideContent(m: Media) {
    Box(Modifier.fillMaxSize().clip(RoundedCornerShape(16.dp)), contentAlignment = Alignment.TopStart) {
        // A blank backdrop URL gets a glow-to-card gradient instead of an image request.
        if (m.backdrop.isNotBlank()) {
            AsyncImage(m.backdrop, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(listOf(Pal.glow, Pal.card))
                )
            )
        }
        // The scrim runs from 0.94 alpha at the start edge to 0.20 at the end, darkening the side
        // where the text sits.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(
                        Pal.bg.copy(0.94f),
                        Pal.bg.copy(0.70f),
                        Pal.bg.copy(0.20f)
                    )
                )
            )
        )
        Row(
            Modifier.fillMaxSize()
                .padding(start = 36.dp, top = 24.dp, end = 36.dp, bottom = 30.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Kind.MOVIE gets the first badge label; any other kind gets the second.
                    Text(
                        text = if (m.kind == Kind.MOVIE) "FİLM" else "DİZİ",
                        color = Pal.bg,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .background(Pal.accent, RoundedCornerShape(4.dp))
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    )
                    // The spacer lives inside the check so a blank rating leaves no gap after the
                    // badge.
                    if (m.rating.isNotBlank()) {
                        Spacer(Modifier.width(10.dp))
                        Text("★ ${m.rating}", color = Pal.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    m.name, fontSize = 34.sp, fontWeight = FontWeight.Bold,
                    lineHeight = 38.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis
                )
                if (m.plot.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        m.plot, color = Color(0xCCFFFFFF), fontSize = 15.sp,
                        maxLines = 3, overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(16.dp))
                // This label is plain text with no click handler; activation comes from the card's
                // onClick in Slider.
                Text(
                    if (m.kind == Kind.MOVIE) "▶  İzle" else "▶  Bölümleri Gör",
                    color = Pal.bg, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .background(Pal.accent, RoundedCornerShape(24.dp))
                        .padding(horizontal = 22.dp, vertical = 9.dp)
                )
            }
            // The text column's weight of 1f takes the remaining width, which keeps this fixed 140
            // by 200 dp poster at the end edge; a blank poster URL drops both the image and its
            // spacer.
            if (m.poster.isNotBlank()) {
                Spacer(Modifier.width(24.dp))
                AsyncImage(
                    m.poster, m.name, Modifier.size(140.dp, 200.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}
