package online.dorlelio.player

/**
 * server is volatile, so a write on one thread is visible to readers on others.
 */
object Config {
    // Panel yapılandırma adresi; boş = uzak yapılandırma yok. -Ddenge.panel ile ayarlanır.
    @Volatile
    var PANEL_URL: String = System.getProperty("denge.panel") ?: ""

    // Hız testi sunucusu. -Ddenge.speed ile ayarlanır.
    @Volatile
    var SPEED_SERVER: String = System.getProperty("denge.speed") ?: "https://speed.cloudflare.com"

    // Çalışma anı sunucu adresi.
    @Volatile
    var server: String = DEFAULT_SERVER

    // Varsayılan sunucu adresi.
    const val DEFAULT_SERVER = "http://panel.example:8080"

    // Yayın dosya uzantısı.
    const val STREAM_EXT = "m3u8"

    // İsteklerde kullanılan User-Agent.
    const val USER_AGENT = "DengePlayer/1.0"
}
