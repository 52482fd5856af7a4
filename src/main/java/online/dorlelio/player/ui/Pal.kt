/*
 * Keeps the app colors in Compose state, so composables that read bg, card, accent and the other
 * colors recompose when apply installs a new palette. apply parses each hex string in the map by
 * key and falls back to the built-in default for that key alone, so one bad entry resets only that
 * color. rail and line are mixed fresh from the current palette on each read.
 */
package online.dorlelio.player.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** Canlı tema paleti; apply ile güncellenir, değişince okuyan bileşenler yeniden çizilir. */
object Pal {
    private class Palette(val bg: Color, val glow: Color, val card: Color, val accent: Color, val muted: Color)

    private val DEFAULT = Palette(
        bg = Color(0xFF06100A), glow = Color(0xFF0E2A16), card = Color(0xFF12241A),
        accent = Color(0xFF7BD63A), muted = Color(0xFF8FA99A),
    )
    /**
     * The whole Palette is swapped in one assignment, so readers see all five colors change
     * together.
     */
    private var palette by mutableStateOf(DEFAULT)

    /** Canli göstergesi (tema dışi, sabit) */
    val live: Color = Color(0xFFE5322D)

    val bg get() = palette.bg
    val glow get() = palette.glow
    val card get() = palette.card
    val accent get() = palette.accent
    val muted get() = palette.muted
    /**
     * rail sits 35% of the way from bg toward card, and line sits 12% of the way from card toward
     * accent.
     */
    val rail get() = lerp(palette.bg, palette.card, 0.35f)
    val line get() = lerp(palette.card, palette.accent, 0.12f)

    fun apply(c: Map<String, String>) {
        palette = Palette(
            bg = hex(c["bg"]) ?: DEFAULT.bg,
            glow = hex(c["glow"]) ?: DEFAULT.glow,
            card = hex(c["card"]) ?: DEFAULT.card,
            accent = hex(c["accent"]) ?: DEFAULT.accent,
            muted = hex(c["muted"]) ?: DEFAULT.muted,
        )
    }

    private fun hex(s: String?): Color? = try {
        // parseColor takes forms such as "#RRGGBB" or "#AARRGGBB". Text it cannot parse throws
        // IllegalArgumentException, which becomes null here.
        if (s.isNullOrBlank()) null else Color(android.graphics.Color.parseColor(s))
    } catch (_: IllegalArgumentException) { null }
}
