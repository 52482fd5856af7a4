package online.dorlelio.player.ui

/**
 * As a data class, a new tick makes a value with the same id compare unequal.
 */
data class Restore(val tick: Int = 0, val id: String = "")
