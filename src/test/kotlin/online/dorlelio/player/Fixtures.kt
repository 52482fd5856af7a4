/*
 * Canned IPTV catalog JSON, a MockWebServer that serves it, and helpers the Robolectric tests
 * share. iptv() routes by path: /panel and the two images first, then live playlists, then
 * player_api.php. Its answer there depends first on the username and password pair and then on the
 * action parameter. The tests call prefs before creating a view model or activity, because it
 * resets static lifecycle and image-loader state and writes the server and login into the denge
 * preferences.
 */
package online.dorlelio.player

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/** A small IPTV server for the tests: user demo/demo is active, old/old is expired. */
object Fixtures {
    const val LIVE_CATS = """[{"category_id":"1","category_name":"Ulusal"},{"category_id":"2","category_name":"Haber"}]"""
    /**
     * Channels 101 and 102 are in category 1 and 201 is in category 2, so 201 comes third in list
     * order, as typing 3 in PlayerTest shows.
     */
    const val LIVE = """[{"stream_id":101,"name":"Bir","category_id":"1","stream_icon":""},
        {"stream_id":102,"name":"İki","category_id":"1","stream_icon":""},
        {"stream_id":201,"name":"Haber 24","category_id":"2","stream_icon":""}]"""
    const val VOD_CATS = """[{"category_id":"10","category_name":"Aksiyon"}]"""
    const val VOD = """[{"stream_id":1001,"name":"Kara Yol","category_id":"10","container_extension":"mp4","added":"200","rating":"7.4","stream_icon":""},
        {"stream_id":1002,"name":"Son Vuruş","category_id":"10","container_extension":"mkv","added":"100","rating":"0","stream_icon":""}]"""
    const val SERIES_CATS = """[{"category_id":"20","category_name":"Dram"}]"""
    const val SERIES = """[{"series_id":501,"name":"Uzun Yol","category_id":"20","last_modified":"300","plot":"Göç.","cover":""}]"""
    /**
     * The second season's only episode has no container_extension, so it exercises the parser's
     * default.
     */
    const val SERIES_INFO = """{"episodes":{"1":[{"id":"5011","episode_num":1,"title":"Yola Çıkış","container_extension":"mp4"},
        {"id":"5012","episode_num":2,"title":"İlk Durak","container_extension":"mp4"}],"2":[{"id":"5021","episode_num":1,"title":"Dönüş"}]}}"""

    /** A 1×1 PNG for the panel's images. */
    val PNG: ByteArray = java.util.Base64.getDecoder()
        .decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==")

    /** The panel's config: this server, a logo, an accent colour and a skippable start banner. */
    fun panel(base: String) = """{"server":"$base","logos":{"main":"$base/logo.png"},"colors":{"accent":"#FF0000"},
        "banner":{"id":1,"image":"$base/banner.png","link":"$base/kampanya","seconds":5,"onStart":true,"inPlayer":false,"skippable":true}}"""

    /** Now "Haberler" (base64), then "Film", around [now] in seconds. */
    fun epg(now: Long) = """{"epg_listings":[{"title":"SGFiZXJsZXI=","start_timestamp":"${now - 600}","stop_timestamp":"${now + 600}"},
        {"title":"RmlsbQ==","start_timestamp":"${now + 600}","stop_timestamp":"${now + 4200}"}]}"""

    fun user(status: String) = """{"user_info":{"auth":1,"status":"$status"}}"""

    /** Serves player_api.php and the stream paths; anything else is a 404. */
    fun iptv(): MockWebServer = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                // The panel config is built per request from this server's own base URL, so its
                // server, logo and banner links all point back here.
                when (url.encodedPath) {
                    "/panel" -> return MockResponse().setBody(panel(url(this@apply)))
                    "/banner.png", "/logo.png" -> return MockResponse().setBody(okio.Buffer().write(PNG))
                }
                // Only paths under /live/demo/demo/ get a playlist, the same one-segment HLS text
                // for any channel id; movie streams and other credentials get 404.
                if (url.encodedPath != "/player_api.php") {
                    return if (url.encodedPath.startsWith("/live/demo/demo/"))
                        MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2.0,\nseg.ts\n")
                    else MockResponse().setResponseCode(404)
                }
                // Pairs compare by value: old/old is matched first and gets an Expired account,
                // and any other pair, including missing parameters, gets auth 0.
                val login = url.queryParameter("username") to url.queryParameter("password")
                val body = when {
                    login == ("old" to "old") -> user("Expired")
                    login != ("demo" to "demo") -> """{"user_info":{"auth":0}}"""
                    else -> when (url.queryParameter("action")) {
                        null -> user("Active")
                        "get_live_categories" -> LIVE_CATS
                        "get_live_streams" -> LIVE
                        "get_vod_categories" -> VOD_CATS
                        "get_vod_streams" -> VOD
                        "get_series_categories" -> SERIES_CATS
                        "get_series" -> SERIES
                        "get_series_info" -> SERIES_INFO
                        "get_short_epg" -> epg(System.currentTimeMillis() / 1000)
                        else -> "[]"
                    }
                }
                return MockResponse().setBody(body)
            }
        }
        start()
    }

    /** A remote's key press; [hold] adds the repeat that a held key sends. */
    fun press(a: Activity, code: Int, hold: Boolean) {
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
        // The second down event has repeat count 1, which is how Android marks a key repeat; down
        // and event times are left at 0.
        if (hold) a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
    }

    /**
     * server.url("/") ends in a slash; trimming it gives a base that paths such as /logo.png can
     * be appended to without doubling it.
     */
    fun url(server: MockWebServer) = server.url("/").toString().trimEnd('/')

    /** Points the app at [server] and, when [login], saves demo/demo as a previous login did. */
    fun prefs(server: MockWebServer, login: Boolean = true) {
        // Lifecycle and Coil keep their first Application's objects statically; each Robolectric test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        coil.Coil.reset()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // commit writes synchronously, so the values are stored before the caller goes on; with
        // login false only the server is written and nothing is removed.
        val e = ctx.getSharedPreferences("denge", Context.MODE_PRIVATE).edit().putString("server", url(server))
        if (login) e.putString("u", "demo").putString("p", "demo")
        e.commit()
    }
}
