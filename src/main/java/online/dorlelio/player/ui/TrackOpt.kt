package online.dorlelio.player.ui

import androidx.media3.common.Tracks

/** Seçilebilir tek bir parça (track) seçeneği */
class TrackOpt(val group: Tracks.Group, val index: Int, val label: String, val selected: Boolean)
