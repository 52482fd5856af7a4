package online.dorlelio.player

/** Uzak yapilandirma. */
class Remote(
    val server: String,
    val logoMain: String,
    val logoSmall: String,
    val colors: Map<String, String>,
    val banner: Banner?
)
