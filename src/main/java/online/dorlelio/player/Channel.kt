/*
 * Holds a channel's id, name, logo and string category id.
 */
package online.dorlelio.player

data class Channel(
    val id: Int,
    val name: String,
    val logo: String,
    val categoryId: String,
)
