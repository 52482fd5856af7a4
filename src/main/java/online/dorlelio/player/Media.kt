package online.dorlelio.player

/** Ekranda listelenen bir film ya da dizi kaydi. */
data class Media(
    val kind: Kind,
    val id: Int,
    val name: String,
    val poster: String,
    val backdrop: String,
    val categoryId: String,
    val categoryIds: List<String>,
    val added: Long,
    val plot: String,
    val rating: String,
    val ext: String
) {
    /** Film icin "M", dizi icin "S" onekiyle benzersiz anahtar. */
    fun key(): String = (if (kind == Kind.MOVIE) "M" else "S") + id
}
