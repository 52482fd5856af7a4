/*
 * Wraps content in a dark Material theme built from Pal's current colors. Pal is backed by state,
 * so the theme recomposes after Pal.apply.
 */
package online.dorlelio.player.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun DengeTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Pal.accent, background = Pal.bg, onBackground = Color.White, surface = Pal.card, onSurface = Color.White),
        content = content,
    )
}
