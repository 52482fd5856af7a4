/*
 * Reusable Compose pieces for a remote-control (D-pad) TV interface, almost all built on FocusBox,
 * a focusable box that scales, rings and recolours itself when focused and turns a held centre key
 * into a long press. Two composition locals carry shared state: LocalRestore holds a tick and an
 * id that RestoreFocus compares with a tile's key to pull focus back to that tile, and LocalBridge
 * holds an optional FocusBridge whose toRail and toContent move focus between the left tab rail
 * and the content area. Tiles, buttons, the text field and the rail all read LocalBridge, and with
 * no bridge provided they fall back to plain focus movement.
 */
package online.dorlelio.player.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import online.dorlelio.player.Branding
import online.dorlelio.player.Channel
import online.dorlelio.player.Media
import online.dorlelio.player.R

// ─── Ölçüler ─────────────────────────────────────────────────────────────────
val TILE_W = 140.dp
val TILE_H = 92.dp
val POSTER_W = 120.dp
val POSTER_H = 176.dp

// ─── Odak geri yükleme yardımcıları ──────────────────────────────────────────
val LocalRestore = compositionLocalOf { Restore() }
/**
 * Defaults to null, so every reader checks it: FocusBox then skips the rail and content jumps,
 * DField moves focus left itself and Rail gives its tabs no focus requester.
 */
val LocalBridge = compositionLocalOf<FocusBridge?> { null }

/**
 * The effect is keyed on r.tick, so it runs on first composition and again whenever tick changes.
 * It grabs focus only when tick is above 0 and the stored id equals this key, so a tick of 0
 * restores nothing. runCatching absorbs the exception requestFocus throws if the requester is not
 * yet attached to a focusable node.
 */
@Composable
fun RestoreFocus(key: String, fr: FocusRequester) {
    val r = LocalRestore.current
    LaunchedEffect(r.tick) { if (r.tick > 0 && r.id == key) runCatching { fr.requestFocus() } }
}

/**
 * Focusable card for D-pad use: it scales to focusScale, swaps to focusedColor and draws an accent
 * ring while focused, and routes keys in a fixed order. Centre releases are filtered first, then
 * onKeyDown, then the bridge jumps, then long-press detection. Whatever is not consumed reaches
 * clickable. content receives the focus flag so it can restyle itself.
 */
@Composable
fun FocusBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    base: Color = Pal.card,
    focusedColor: Color? = null,
    ring: Boolean = true,
    focusScale: Float = 1.07f,
    focusRequester: FocusRequester? = null,
    onFocus: () -> Unit = {},
    onLong: (() -> Unit)? = null,
    onKeyDown: ((Key) -> Boolean)? = null,
    inRail: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Mirrors the focus state reported by onFocusChanged and drives the scale, colour, ring and
    // the flag passed to content.
    var focused by remember { mutableStateOf(false) }
    // Set when onLong fires. The release that ends the hold then reaches clickable, which clears
    // this flag instead of calling onClick, so a hold never also clicks.
    var longDone by remember { mutableStateOf(false) }
    // Whether the centre key went down here: a release whose press began on another control,
    // before the focus moved (a hold that removes its tile), clicks nothing here.
    var pressed by remember { mutableStateOf(false) }
    val fm = LocalFocusManager.current
    val bridge = LocalBridge.current
    // Created once per box. With indication set to null there is no ripple, and focus is shown
    // only by scale, colour and ring.
    val src = remember { MutableInteractionSource() }
    // Animates over 110 ms between 1 and focusScale, for example 1.07 by default, which enlarges a
    // 140 dp tile to about 150 dp.
    val sc by animateFloatAsState(if (focused) focusScale else 1f, tween(110), label = "scale")
    val bg = if (focused && focusedColor != null) focusedColor else base
    // graphicsLayer comes first so the background and ring are scaled together with the content.
    Box(
        modifier
            .graphicsLayer { scaleX = sc; scaleY = sc }
            .background(bg, shape)
            .then(if (focused && ring) Modifier.border(3.dp, Pal.accent, shape) else Modifier)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() else pressed = false }
            .onPreviewKeyEvent { ev ->
                val isCenter = ev.key == Key.DirectionCenter || ev.key == Key.Enter
                // Records that this box saw the press. Losing focus resets the flag in
                // onFocusChanged.
                if (isCenter && ev.type == KeyEventType.KeyDown) pressed = true
                // A centre release with no matching press here is consumed, so it cannot click
                // this box. A matching release clears the flag and continues to the clickable.
                if (isCenter && ev.type == KeyEventType.KeyUp) { if (!pressed) return@onPreviewKeyEvent true; pressed = false }
                if (ev.type == KeyEventType.KeyDown) {
                    // The caller's handler gets first refusal on every KeyDown, before the bridge
                    // jumps.
                    if (onKeyDown?.invoke(ev.key) == true) return@onPreviewKeyEvent true
                    if (bridge != null) {
                        // Rail items send Right to the content area. Every non-rail box sends Left
                        // to the rail, even when another tile lies to its left.
                        if (inRail && ev.key == Key.DirectionRight) { bridge.toContent(fm); return@onPreviewKeyEvent true }
                        if (!inRail && ev.key == Key.DirectionLeft) { bridge.toRail(fm); return@onPreviewKeyEvent true }
                    }
                }
                // This is checked for KeyUp too, but only a repeating KeyDown is consumed. A plain
                // press and its release here pass through to the clickable.
                // A held centre or Enter key sends KeyDown again with repeatCount above 0, which
                // is taken as a long press. longDone makes onLong fire once per hold, and every
                // repeat is consumed so it does not reach the clickable.
                if (onLong != null && isCenter && ev.type == KeyEventType.KeyDown && ev.nativeKeyEvent.repeatCount > 0) {
                    // Worked hold: the first KeyDown has repeatCount 0 and passes through. Repeats
                    // 1, 2 and so on fire onLong once and are all consumed. The final KeyUp then
                    // clicks nothing because longDone is set.
                    if (!longDone) { longDone = true; onLong() }
                    true
                } else false
            }
            .clickable(interactionSource = src, indication = null) {
                // Normal clicks go to onClick. After a long press this only resets longDone so the
                // next press clicks again.
                if (longDone) longDone = false else onClick()
            },
        contentAlignment = Alignment.Center,
    ) { content(focused) }
}

/**
 * Canlı kanal kartı: üstte logo kutusu, isteğe bağlı altta kanal adı.
 * Tıklanınca onClick, orta tuşa uzun basınca onLong çağrılır.
 */
@Composable
fun ChannelTile(
    ch: Channel,
    modifier: Modifier = Modifier,
    label: Boolean = false,
    onFocus: () -> Unit = {},
    onLong: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Remembered so the same requester survives recomposition, which RestoreFocus needs in order
    // to target this tile.
    val fr = remember { FocusRequester() }
    // The restore key is "L" followed by the channel id, for example "L42", and has to match the
    // id stored in LocalRestore.
    RestoreFocus("L${ch.id}", fr)
    Column(modifier.width(TILE_W), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FocusBox(Modifier.size(TILE_W, TILE_H), focusRequester = fr, onFocus = onFocus, onLong = onLong, onClick = onClick) {
            // A blank logo URL shows the channel name, wrapped to two lines, inside the box
            // instead of an image.
            if (ch.logo.isBlank()) {
                Text(
                    ch.name, fontSize = 14.sp, textAlign = TextAlign.Center,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(8.dp),
                )
            } else {
                // Fit with 14 dp padding keeps the whole logo visible inside the 140 by 92 dp box.
                AsyncImage(ch.logo, ch.name, Modifier.fillMaxSize().padding(14.dp), contentScale = ContentScale.Fit)
            }
        }
        // The optional caption sits below the focus box, so it is not scaled or ringed with it.
        if (label) {
            Text(
                ch.name, modifier = Modifier.padding(start = 2.dp, top = 8.dp),
                color = Pal.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** VOD: poster + altta ad + puan rozeti. */
@Composable
fun PosterTile(m: Media, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val fr = remember { FocusRequester() }
    // Uses m.key() as the restore id, unlike channels, which use the "L" prefix.
    RestoreFocus(m.key(), fr)
    val shape = RoundedCornerShape(12.dp)
    Column(modifier.width(POSTER_W), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        FocusBox(Modifier.size(POSTER_W, POSTER_H), shape = shape, focusRequester = fr, onClick = onClick) {
            // With no poster, the name fills the box on up to four lines.
            if (m.poster.isBlank()) {
                Text(m.name, Modifier.padding(10.dp), fontSize = 14.sp, textAlign = TextAlign.Center, maxLines = 4, overflow = TextOverflow.Ellipsis)
            } else {
                // Crop fills the whole 120 by 176 dp box, and clip keeps the image inside the
                // rounded corners the background draws.
                AsyncImage(m.poster, m.name, Modifier.fillMaxSize().clip(shape), contentScale = ContentScale.Crop)
            }
            // The rating badge is drawn after the image so it overlays the top-end corner, and
            // only when a rating exists.
            if (m.rating.isNotBlank()) {
                Text(
                    "★ ${m.rating}",
                    Modifier.align(Alignment.TopEnd).padding(6.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The title always shows below the poster, even when the box already shows the name.
        Text(
            m.name, Modifier.padding(start = 2.dp, top = 8.dp, end = 2.dp),
            color = Pal.muted, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Takes its size from the caller, so it can sit at the end of either a channel row or a poster
 * row, with an optional requester.
 */
@Composable
fun SeeAllTile(label: String, width: Dp, height: Dp, requester: FocusRequester? = null, onClick: () -> Unit) {
    FocusBox(Modifier.size(width, height), focusRequester = requester, onClick = onClick) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Filled.Menu, null, tint = Pal.accent)
            Spacer(Modifier.height(6.dp))
            Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }
    }
}

/** Küçük istenirse ve varsa logoSmall, yoksa logoMain gösterilir. URL boşsa ya da yüklenemezse yerel logo gösterilir. */
@Composable
fun BrandLogo(small: Boolean, modifier: Modifier = Modifier) {
    // Example: small is true and logoSmall is blank, so logoMain is used. When small is false,
    // logoSmall is ignored.
    val url = if (small && Branding.logoSmall.isNotBlank()) Branding.logoSmall else Branding.logoMain
    val fallback = painterResource(R.drawable.logo)
    // A blank URL never reaches Coil. The bundled drawable also serves as the placeholder and the
    // error image.
    if (url.isBlank()) {
        Image(fallback, "Logo", modifier, contentScale = ContentScale.Fit)
    } else {
        AsyncImage(
            model = url, contentDescription = "Logo", modifier = modifier,
            placeholder = fallback, error = fallback, contentScale = ContentScale.Fit,
        )
    }
}

/**
 * An error takes precedence over loading, and when neither applies the empty-section message is
 * shown.
 */
@Composable
fun StatusBox(loading: Boolean, error: String?, onRetry: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (error != null) {
                Text(error, color = Pal.live, fontSize = 16.sp, textAlign = TextAlign.Center)
                // The retry button is focusable, so it can be reached with the D-pad.
                GoldButton("Tekrar Dene", onClick = onRetry)
            } else if (loading) {
                CircularProgressIndicator(color = Pal.accent)
                Text("Liste yükleniyor…", color = Pal.muted, fontSize = 15.sp)
            } else {
                Text("Bu bölümde içerik bulunamadı.", color = Pal.muted, fontSize = 16.sp)
            }
        }
    }
}

@Composable
fun LiveBadge() {
    Text(
        "CANLI",
        Modifier.background(Pal.live, RoundedCornerShape(4.dp)).padding(horizontal = 7.dp, vertical = 2.dp),
        color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
    )
}

/**
 * When focused, the background becomes Pal.accent and the text switches to Pal.bg, reversing the
 * unfocused white-on-line look.
 */
@Composable
fun GoldButton(text: String, modifier: Modifier = Modifier, focusRequester: FocusRequester? = null, onClick: () -> Unit) {
    FocusBox(modifier.height(52.dp), base = Pal.line, focusedColor = Pal.accent, focusRequester = focusRequester, onClick = onClick) { f ->
        Text(text, Modifier.padding(horizontal = 28.dp), color = if (f) Pal.bg else Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Pill-shaped variant with no focusRequester parameter, so it cannot be targeted for focus
 * directly.
 */
@Composable
fun SmallButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    FocusBox(modifier.height(40.dp), shape = RoundedCornerShape(20.dp), base = Pal.card, focusedColor = Pal.accent, onClick = onClick) { f ->
        Text(text, Modifier.padding(horizontal = 18.dp), color = if (f) Pal.bg else Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Single-line text field that takes over D-pad keys itself, since arrows would otherwise move the
 * text cursor rather than focus.
 */
@Composable
fun DField(
    value: String, onChange: (String) -> Unit, hint: String,
    modifier: Modifier = Modifier, password: Boolean = false,
    imeAction: ImeAction = ImeAction.Next, onDone: () -> Unit = {},
) {
    // Tracked only to colour the border in decorationBox.
    var focused by remember { mutableStateOf(false) }
    val kb = LocalSoftwareKeyboardController.current
    val fm = LocalFocusManager.current
    val bridge = LocalBridge.current
    BasicTextField(
        value = value, onValueChange = onChange,
        modifier = modifier.fillMaxWidth()
            .onFocusChanged { focused = it.isFocused }
            // D-pad: Aşağı/Yukarı/Sağ odağı taşır, sol raya döner, orta tuş klavyeyi açar
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Only KeyDown is handled, and every arrow is consumed, so Left and Right never
                // move the caret. Other keys, typed characters included, pass through to the
                // field.
                when (ev.key) {
                    Key.DirectionDown -> { fm.moveFocus(FocusDirection.Down); true }
                    Key.DirectionUp -> { fm.moveFocus(FocusDirection.Up); true }
                    // Goes to the rail through the bridge. With no bridge, focus moves left
                    // instead.
                    Key.DirectionLeft -> { bridge?.toRail(fm) ?: fm.moveFocus(FocusDirection.Left); true }
                    Key.DirectionRight -> { fm.moveFocus(FocusDirection.Right); true }
                    // The centre key opens the soft keyboard rather than selecting anything.
                    Key.DirectionCenter -> { kb?.show(); true }
                    else -> false
                }
            },
        textStyle = TextStyle(color = Color.White, fontSize = 20.sp),
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else KeyboardType.Text, imeAction = imeAction),
        keyboardActions = KeyboardActions(onDone = { onDone() }, onNext = { fm.moveFocus(FocusDirection.Down) }, onSearch = { onDone() }),
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Pal.accent),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxWidth().height(56.dp)
                    .background(Pal.card, RoundedCornerShape(12.dp))
                    .border(2.dp, if (focused) Pal.accent else Pal.line, RoundedCornerShape(12.dp))
                    .padding(horizontal = 18.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint shows only for an empty value and is drawn beneath the inner text
                // field.
                if (value.isEmpty()) Text(hint, color = Pal.muted, fontSize = 20.sp)
                inner()
            }
        },
    )
}

// ─── Tab rayı (sol) ──────────────────────────────────────────────────────────
val TABS = listOf(
    "Ana Sayfa" to Icons.Filled.Home,
    "Canlı TV" to Icons.Filled.PlayArrow,
    "Filmler" to Icons.Filled.Star,
    "Diziler" to Icons.Filled.Menu,
    "Ayarlar" to Icons.Filled.Settings,
)

/**
 * Fixed 96 dp, scrollable column holding the small logo and one FocusBox per entry in TABS. Every
 * tab is marked inRail so Right jumps to the content area through the bridge.
 */
@Composable
fun Rail(tab: Int, onTab: (Int) -> Unit) {
    val bridge = LocalBridge.current
    Column(
        Modifier
            .fillMaxHeight()
            .width(96.dp)
            .background(Pal.rail)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Küçük logo (logoSmall boşsa logoMain, URL yoksa yerel logo)
        BrandLogo(small = true, modifier = Modifier.width(76.dp).heightIn(max = 56.dp))
        Spacer(Modifier.height(8.dp))
        // i is both the index passed to onTab and the index of the bridge's rail requester.
        // getOrNull leaves extra tabs without a requester when the list is shorter than TABS.
        TABS.forEachIndexed { i, (label, icon) ->
            FocusBox(
                Modifier.size(74.dp, 56.dp),
                shape = RoundedCornerShape(14.dp),
                base = Color.Transparent,
                focusedColor = Pal.accent,
                ring = false,
                focusRequester = bridge?.rail?.getOrNull(i),
                inRail = true,
                onClick = { onTab(i) },
            ) { f ->
                val c = if (f) Pal.bg else if (i == tab) Pal.accent else Pal.muted
                // Colour precedence: a focused tab uses Pal.bg on the accent fill, the selected
                // tab uses accent and the others use muted.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(icon, label, tint = c, modifier = Modifier.size(24.dp))
                    Spacer(Modifier.height(3.dp))
                    Text(label, color = c, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }
}
