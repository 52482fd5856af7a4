package online.dorlelio.player

/** Sunucudaki bir kategori: kimlik ve ad. */
data class Category(val id: String, val name: String)
