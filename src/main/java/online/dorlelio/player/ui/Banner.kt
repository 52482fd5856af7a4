/*
 * Full-screen and in-player ad banners built from a Banner's image, link, duration and skip flag.
 * Both composables load the image with Coil and open the link through openLink when tapped.
 * BannerOverlay keeps a loaded flag and a seconds-left counter; two effects and the image
 * callbacks drive these and decide when onDone fires, while key, back and tap handlers decide
 * whether the user may leave. InPlayerBanner only shows and links the image.
 */
package online.dorlelio.player.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import online.dorlelio.player.Banner

/**
 * Starts an ACTION_VIEW intent for the link and returns quietly on a blank link. NEW_TASK lets the
 * call work from a non-Activity context.
 */
fun openLink(ctx: Context, link: String) {
    if (link.isBlank()) return
    // runCatching swallows any failure, such as no app being able to handle the URI, so a bad link
    // never crashes the screen.
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Tüm ekran reklam: görsel yüklenirken Yükleniyor gösterir, geri sayım yalnız
 *  görsel yüklendikten sonra başlar. Yüklenemezse / 6 sn gelmezse reklam atlanır. */
@Composable
fun BannerOverlay(b: Banner, onDone: () -> Unit) {
    val ctx = LocalContext.current
    var loaded by remember { mutableStateOf(false) }
    var left by remember { mutableIntStateOf(b.seconds) }
    val focus = remember { FocusRequester() }

    // Keyed on Unit, so this runs once per entry into composition. Focus is requested so remote
    // keys reach the overlay.
    LaunchedEffect(Unit) {
        runCatching { focus.requestFocus() }
        delay(6000)
        if (!loaded) onDone() // açılmadı → reklamı bitir
    }
    // Restarts whenever loaded changes, and counts only once it is true. With seconds = 5 there
    // are five one-second ticks, 5→0, and then onDone. A value of 0 or less calls onDone right
    // after load.
    LaunchedEffect(loaded) {
        if (loaded) {
            while (left > 0) { delay(1000); left-- }
            onDone()
        }
    }
    // A non-skippable ad still consumes Back, so the user cannot leave before the countdown ends.
    BackHandler { if (b.skippable) onDone() }

    // focusRequester must come before focusable so that the requester attaches to this focus
    // target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xE6000000))
            .onKeyEvent { e ->
                if (e.key == Key.Back || e.key == Key.Escape) false
                else {
                    // Only KeyDown opens the link, so one press opens it once and not again on
                    // key-up.
                    if (e.type == KeyEventType.KeyDown &&
                        (e.key == Key.DirectionCenter || e.key == Key.Enter)
                    ) openLink(ctx, b.link)
                    // Every other key is consumed, so D-pad presses cannot move focus off the
                    // overlay. Back and Escape return false above so they reach the BackHandler.
                    true
                }
            }
            .focusRequester(focus)
            .focusable()
            .pointerInput(Unit) { detectTapGestures(onTap = { openLink(ctx, b.link) }) }
    ) {
        // onSuccess starts the countdown effect. onError ends the ad at once, without waiting for
        // the 6-second check.
        AsyncImage(
            model = b.image,
            contentDescription = "Reklam",
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.85f)
                .fillMaxHeight(0.8f),
            onSuccess = { loaded = true },
            onError = { onDone() },
            contentScale = ContentScale.Fit,
        )
        // Üst-sağ: yükleniyor / geri sayım + atla
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the remaining seconds only after load, matching when the countdown runs.
            val status = if (loaded) "Reklam  •  $left sn" else "Yükleniyor…"
            Text(
                status,
                modifier = Modifier
                    .background(Color(0x99000000), RoundedCornerShape(16.dp))
                    .padding(horizontal = 14.dp, vertical = 7.dp),
                color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
            )
            // pointerInput sits before padding, so the whole padded pill takes the tap.
            if (b.skippable) {
                Text(
                    "Atla  ✕",
                    modifier = Modifier
                        .background(Pal.accent, RoundedCornerShape(16.dp))
                        .pointerInput(Unit) { detectTapGestures(onTap = { onDone() }) }
                        .padding(horizontal = 14.dp, vertical = 7.dp),
                    color = Pal.bg, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** Player içinde gösterilen küçük, tıklanabilir reklam (yaşam döngüsünü etkilemez). */
@Composable
fun InPlayerBanner(b: Banner, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Fixed 260dp width. clip rounds the image corners along with the background, and any tap
    // opens the link.
    Box(
        modifier = modifier
            .width(260.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0x66000000))
            .pointerInput(Unit) { detectTapGestures(onTap = { openLink(ctx, b.link) }) }
    ) {
        // FillWidth fits the image to the 260dp width, and its height follows the image's aspect
        // ratio.
        AsyncImage(
            model = b.image, contentDescription = "Reklam",
            modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth,
        )
        // The outer padding insets the label 4dp from the corner. The inner padding sits inside
        // the dark pill.
        Text(
            "Reklam",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .background(Color(0x99000000), RoundedCornerShape(4.dp))
                .padding(horizontal = 6.dp, vertical = 1.dp),
            color = Color.White, fontSize = 10.sp,
        )
    }
}
