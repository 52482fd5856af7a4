package online.dorlelio.player

// Panelden gelen banner: görsel, bağlantı ve gösterim ayarları.
data class Banner(
    val id: Int,
    val image: String,
    val link: String,
    val seconds: Int,
    val onStart: Boolean, // açılışta göster
    val inPlayer: Boolean, // oynatıcı açıkken göster
    val playerSeconds: Int, // oynatıcıda kalma süresi (sn)
    val skippable: Boolean // atlanabilir mi
)
