/*
 * Holds an entry's key, title and section, with an optional media list, seeAll value and tab.
 */
package online.dorlelio.player.ui

import online.dorlelio.player.Media

class Spec(
    val key: String,
    val title: String,
    val section: String,
    val list: List<Media>? = null,
    val seeAll: String? = null,
    val tab: Int = 0,
)
