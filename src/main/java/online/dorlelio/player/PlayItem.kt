package online.dorlelio.player

/** Oynatilabilir bir oge. */
data class PlayItem(
    val title: String,
    val subtitle: String,
    val logo: String,
    val url: String,
    val key: String,
    val channelId: Int = -1
)
