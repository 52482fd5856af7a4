/*
 * Talks to a server's player_api.php: it builds query URLs with encoded credentials, fetches small
 * responses as strings and streams large catalog responses to files, then turns them into
 * Category, Channel, Media, Episode and EpgItem lists. A catalog must first be written to disk
 * with download before parseCategories, parseChannels, parseMovies or parseSeries can read it.
 * Those parsers share readObjects, which keeps only the keys each one asks for. Multi-valued
 * fields are flattened with SEP and split again by catIds and parseSeries. Playback URLs put the
 * credentials in the path rather than the query.
 */
package online.dorlelio.player

import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import org.json.JSONArray
import org.json.JSONObject

object XtreamApi {

    // Large responses are guarded by a read timeout (progress between chunks)
    // rather than a total call timeout, so long catalog downloads can finish.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Strict-timeout client for small, latency-sensitive calls (per-channel EPG).
    private val quick = http.newBuilder()
        .callTimeout(6, TimeUnit.SECONDS)
        .build()

    /**
     * Form-encodes in UTF-8, so spaces become '+' and reserved characters such as '&' or '/' in a
     * username or password cannot split the query or the path.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * With no action this is the bare account query that login reads. extra is appended verbatim
     * and must start with '&', e.g. ("a b","x","get_series_info","&series_id=7") gives
     * ".../player_api.php?username=a+b&password=x&action=get_series_info&series_id=7".
     */
    fun endpoint(u: String, p: String, action: String? = null, extra: String = "") =
        "${Config.server}/player_api.php?username=${enc(u)}&password=${enc(p)}" +
            (if (action != null) "&action=$action" else "") + extra

    /**
     * Buffers the whole body in memory, so it only suits small responses. A non-2xx status throws
     * IOException carrying the code, so callers see HTTP failures as exceptions rather than empty
     * text.
     */
    private fun get(url: String): String {
        val req = Request.Builder().url(url).header("User-Agent", Config.USER_AGENT).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            return resp.body?.string() ?: throw IOException("Boş yanıt")
        }
    }

    // Stream the response straight to disk instead of building a string.
    fun download(url: String, out: File) {
        val req = Request.Builder().url(url).header("User-Agent", Config.USER_AGENT).build()
        // File.sink() opens without append, so an existing file is overwritten. use closes both
        // the response and the sink even when the copy throws.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Boş yanıt")
            out.sink().buffer().use { it.writeAll(body.source()) }
        }
    }

    // Returns an error message, or null when the login is valid and active.
    fun login(u: String, p: String): String? {
        // A missing user_info object is reported as bad credentials. An HTTP error or malformed
        // JSON escapes as an exception instead of a message.
        val info = JSONObject(get(endpoint(u, p))).optJSONObject("user_info")
            ?: return "Kullanıcı adı veya şifre hatalı"
        if (info.optInt("auth", 0) != 1) return "Kullanıcı adı veya şifre hatalı"
        // A response without a status counts as active. The comparison ignores case, so "active"
        // also passes.
        val status = info.optString("status", "Active")
        if (!status.equals("Active", true)) return "Hesap durumu: $status"
        return null
    }

    fun seriesInfoRaw(u: String, p: String, id: Int) =
        get(endpoint(u, p, "get_series_info", "&series_id=$id"))

    /**
     * Uses the quick client, so the whole call fails after 6 seconds. It asks for at most four
     * listings, and a missing body yields "" instead of throwing.
     */
    fun shortEpgRaw(u: String, p: String, id: Int): String {
        val url = endpoint(u, p, "get_short_epg", "&stream_id=$id&limit=4")
        val req = Request.Builder().url(url).header("User-Agent", Config.USER_AGENT).build()
        return quick.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body?.string() ?: ""
        }
    }

    /**
     * Keeps the decoded text only when it is non-blank and has no U+FFFD or control characters
     * other than newline, CR and tab. Otherwise the input is returned unchanged, so plain titles
     * that merely parse as Base64 survive.
     */
    private fun b64(s: String): String {
        // Be defensive: a single malformed entry must never drop the whole list.
        if (s.isBlank() || s == "null") return ""
        return try {
            val out = String(Base64.decode(s.trim(), Base64.DEFAULT), Charsets.UTF_8)
            if (out.isNotBlank() && out.none { it == '\uFFFD' || (it.code < 32 && it != '\n' && it != '\r' && it != '\t') }) out else s
        } catch (_: IllegalArgumentException) {
            s
        }
    }

    fun parseShortEpg(raw: String): List<EpgItem> {
        val arr = JSONObject(raw).optJSONArray("epg_listings") ?: return emptyList()
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // Epoch seconds become milliseconds, e.g. "1700000000" gives 1700000000000. A non-positive
        // or non-numeric value falls back to parsing the text field in the device's default time
        // zone, and a parse failure yields 0.
        fun ts(o: JSONObject, tsKey: String, strKey: String): Long {
            // Prefer the epoch timestamp; fall back to parsing the text field.
            o.optString(tsKey).toLongOrNull()?.let { if (it > 0) return it * 1000 }
            return runCatching { df.parse(o.optString(strKey))!!.time }.getOrDefault(0L)
        }
        val out = ArrayList<EpgItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val st = ts(o, "start_timestamp", "start")
            val en = ts(o, "stop_timestamp", "end")
            // Drops entries with no usable start or with a zero or negative duration, so every
            // kept item has start < end.
            if (st <= 0 || en <= st) continue
            out.add(EpgItem(b64(o.optString("title")), st, en, b64(o.optString("description"))))
        }
        return out.sortedBy { it.start }
    }

    // ---- Streaming parser ----
    // Reads the file as a JSON array of flat objects, one at a time,
    // copying ONLY the fields we need (filtered by `keys`). This avoids both
    // loading the whole body into a String and building a JSONObject tree per
    // item.

    private const val SEP = '\u0001' // joins multi-valued fields (category_ids, backdrop)

    private fun JsonReader.readText(): String = when (peek()) {
        JsonToken.STRING, JsonToken.NUMBER -> nextString()
        JsonToken.BOOLEAN -> nextBoolean().toString()
        JsonToken.NULL -> { nextNull(); "" }
        JsonToken.BEGIN_ARRAY -> {
            val parts = ArrayList<String>()
            beginArray()
            while (hasNext()) {
                when (peek()) {
                    JsonToken.STRING, JsonToken.NUMBER -> parts.add(nextString())
                    else -> skipValue()
                }
            }
            endArray()
            parts.joinToString(SEP.toString())
        }
        else -> { skipValue(); "" }
    }

    // Iterate the top-level array's objects; for each, copy the
    // requested keys (others skipped) into a HashMap and hand it to onItem.
    private inline fun readObjects(file: File, keys: Set<String>, onItem: (Map<String, String>) -> Unit) {
        // Reads through a 64 KiB buffer. beginArray throws if the top level is not an array.
        // Non-object elements are skipped. A duplicate key inside an object overwrites the earlier
        // value. Because the function is inline, return@readObjects in a caller's lambda skips
        // just that item.
        JsonReader(BufferedReader(InputStreamReader(file.inputStream(), Charsets.UTF_8), 65536)).use { r ->
            r.isLenient = true
            r.beginArray()
            while (r.hasNext()) {
                if (r.peek() != JsonToken.BEGIN_OBJECT) { r.skipValue(); continue }
                val m = HashMap<String, String>(16)
                r.beginObject()
                while (r.hasNext()) {
                    val k = r.nextName()
                    if (k in keys) m[k] = r.readText() else r.skipValue()
                }
                r.endObject()
                onItem(m)
            }
            r.endArray()
        }
    }

    /**
     * category_id comes first, then each category_ids entry, all trimmed, with blanks dropped and
     * repeats removed. For example, "5" with [5,9] gives ["5","9"].
     */
    private fun catIds(m: Map<String, String>): List<String> {
        val out = ArrayList<String>()
        m["category_id"]?.trim()?.let { if (it.isNotEmpty()) out.add(it) }
        m["category_ids"]?.split(SEP)?.forEach { s -> s.trim().let { if (it.isNotEmpty()) out.add(it) } }
        return out.distinct()
    }

    private fun rating(m: Map<String, String>): String {
        val s = (m["rating"] ?: "").trim()
        // The zero spellings "0", "0.0" and "0.00" count as no rating.
        return if (s.isEmpty() || s == "0" || s == "0.0" || s == "0.00") "" else s
    }

    fun parseCategories(f: File): List<Category> {
        val out = ArrayList<Category>()
        // Categories are kept even when the id or name is blank, in file order.
        readObjects(f, setOf("category_id", "category_name")) { m ->
            out.add(Category((m["category_id"] ?: "").trim(), (m["category_name"] ?: "").trim()))
        }
        return out
    }

    fun parseChannels(f: File): List<Channel> {
        val out = ArrayList<Channel>()
        // Items without an integer stream_id are dropped. A channel keeps only its first category,
        // or "" if it has none.
        readObjects(f, setOf("stream_id", "name", "stream_icon", "category_id", "category_ids")) { m ->
            val id = m["stream_id"]?.toIntOrNull() ?: return@readObjects
            out.add(Channel(id, m["name"] ?: "", m["stream_icon"] ?: "", catIds(m).firstOrNull() ?: ""))
        }
        return out
    }

    fun parseMovies(f: File): List<Media> {
        val out = ArrayList<Media>()
        readObjects(f, setOf("stream_id", "name", "stream_icon", "category_id", "category_ids", "container_extension", "added", "rating")) { m ->
            val id = m["stream_id"]?.toIntOrNull() ?: return@readObjects
            val cats = catIds(m)
            out.add(
                Media(
                    Kind.MOVIE, id, m["name"] ?: "", m["stream_icon"] ?: "", "",
                    cats.firstOrNull() ?: "", cats, m["added"]?.toLongOrNull() ?: 0L, "",
                    rating(m), m["container_extension"]?.takeIf { it.isNotBlank() } ?: "mp4"
                )
            )
        }
        return out
    }

    fun parseSeries(f: File): List<Media> {
        val out = ArrayList<Media>()
        readObjects(f, setOf("series_id", "name", "cover", "backdrop_path", "category_id", "category_ids", "last_modified", "plot", "rating")) { m ->
            val id = m["series_id"]?.toIntOrNull() ?: return@readObjects
            val cats = catIds(m)
            // When backdrop_path is an array, only its first entry is kept.
            val bd = (m["backdrop_path"] ?: "").substringBefore(SEP)
            out.add(
                Media(
                    Kind.SERIES, id, m["name"] ?: "", m["cover"] ?: "", bd,
                    cats.firstOrNull() ?: "", cats, m["last_modified"]?.toLongOrNull() ?: 0L,
                    m["plot"] ?: "", rating(m), ""
                )
            )
        }
        return out
    }

    // Series episodes are parsed with org.json rather than the streaming reader.
    fun parseEpisodes(raw: String): Map<Int, List<Episode>> {
        // A sorted map, so seasons come out in ascending order whatever order the JSON uses.
        val out = sortedMapOf<Int, List<Episode>>()
        val eps = JSONObject(raw).opt("episodes")
        fun addArr(season: Int, arr: JSONArray) {
            val list = mutableListOf<Episode>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // A null or non-numeric id skips the episode. episode_num defaults to the 1-based
                // position in the array, and a null title becomes "".
                val id = (if (o.isNull("id")) "" else o.optString("id")).toIntOrNull() ?: continue
                list.add(
                    Episode(
                        id, season, o.optInt("episode_num", i + 1),
                        if (o.isNull("title")) "" else o.optString("title"),
                        (if (o.isNull("container_extension")) "" else o.optString("container_extension")).ifBlank { "mp4" }
                    )
                )
            }
            // Seasons with no valid episodes are left out. If two keys map to the same season
            // number, the later one replaces the earlier.
            if (list.isNotEmpty()) out[season] = list.sortedBy { it.num }
        }
        // episodes may be an object keyed by season number, where non-numeric keys become season
        // 0, or an array whose index i is season i+1. Any other type leaves the map empty.
        when (eps) {
            is JSONObject -> eps.keys().forEach { k -> eps.optJSONArray(k)?.let { addArr(k.toIntOrNull() ?: 0, it) } }
            is JSONArray -> for (i in 0 until eps.length()) eps.optJSONArray(i)?.let { addArr(i + 1, it) }
        }
        return out
    }

    /**
     * Live streams always use Config.STREAM_EXT, while movie and episode URLs take the extension
     * that was parsed for each item.
     */
    fun liveUrl(u: String, p: String, id: Int) = "${Config.server}/live/${enc(u)}/${enc(p)}/$id.${Config.STREAM_EXT}"
    fun movieUrl(u: String, p: String, id: Int, ext: String) = "${Config.server}/movie/${enc(u)}/${enc(p)}/$id.$ext"
    fun episodeUrl(u: String, p: String, id: Int, ext: String) = "${Config.server}/series/${enc(u)}/${enc(p)}/$id.$ext"
}
