package online.dorlelio.player.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * As a data class, a new tick makes a value with the same id compare unequal.
 */
data class Restore(val tick: Int = 0, val id: String = "")

/** The app's one Restore value, provided through LocalRestore. */
val restoreData = mutableStateOf(Restore())

/** The next tick with [id]: the tile that RestoreFocus registered under that id takes focus. */
fun MutableState<Restore>.requestFocus(id: String) { value = Restore(value.tick + 1, id) }
