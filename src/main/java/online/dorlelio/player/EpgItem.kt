/*
 * Holds one programme-guide entry: title, description, and start and end values.
 */
package online.dorlelio.player

data class EpgItem(
    val title: String,
    val start: Long,
    val end: Long,
    val desc: String,
)
