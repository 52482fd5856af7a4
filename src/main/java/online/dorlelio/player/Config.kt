package online.dorlelio.player

/**
 * server is volatile, so a write on one thread is visible to readers on others.
 */
object Config {
    const val PANEL_URL = ""

    // Çalışma anı sunucu adresi.
    @Volatile
    var server: String = "http://panel.example:8080"

    // Varsayılan sunucu adresi.
    const val DEFAULT_SERVER = "http://panel.example:8080"

    // Yayın dosya uzantısı.
    const val STREAM_EXT = "m3u8"

    // İsteklerde kullanılan User-Agent.
    const val USER_AGENT = "DengePlayer/1.0"
}
