/*
 * Holds one series episode's id, season, number, title and ext value.
 */
package online.dorlelio.player

data class Episode(
    val id: Int,
    val season: Int,
    val num: Int,
    val title: String,
    val ext: String,
)
