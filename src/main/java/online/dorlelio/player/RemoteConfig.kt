/*
 * Downloads a JSON configuration from Config.PANEL_URL on the IO dispatcher and parses it into a
 * Remote. The raw text is saved in private shared preferences under "json" only after parsing
 * succeeds. cached reads that text back and parses it again, giving null when it is absent or
 * unparseable. A failed fetch leaves the previous cache untouched.
 */
package online.dorlelio.player

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Uzak yapilandirmayi ceker ve onbellege yazar. Basarisizlikta null doner. */
object RemoteConfig {

    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(6, TimeUnit.SECONDS)
        .build()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("denge_remote", Context.MODE_PRIVATE)

    fun cached(ctx: Context): Remote? {
        val s = prefs(ctx).getString("json", null) ?: return null
        return runCatching { parse(s) }.getOrNull()
    }

    suspend fun fetch(ctx: Context): Remote? = withContext(Dispatchers.IO) {
        val configUrl = Config.PANEL_URL
        if (configUrl.isBlank()) return@withContext null
        try {
            val sep = if ('?' in configUrl) "&" else "?"
            val req = Request.Builder()
                .url(configUrl + sep + "t=" + System.currentTimeMillis())
                .header("User-Agent", Config.USER_AGENT)
                .build()
            http.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val s = r.body?.string() ?: return@withContext null
                val rem = parse(s)
                // Parsing runs first, so malformed JSON throws into the catch and never replaces
                // the stored copy.
                prefs(ctx).edit().putString("json", s).apply()
                rem
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun parse(json: String): Remote {
        val o = JSONObject(json)
        val logos = o.optJSONObject("logos")
        val c = o.optJSONObject("colors")
        val colors = HashMap<String, String>()
        if (c != null) {
            val it = c.keys()
            while (it.hasNext()) { val k = it.next(); colors[k] = c.optString(k) }
        }
        val b = o.optJSONObject("banner")
        val banner = b?.let {
            // A banner with a blank image is dropped, leaving the banner null.
            if (it.optString("image").isBlank()) null
            else Banner(
                it.optInt("id"),
                it.optString("image"),
                it.optString("link"),
                it.optInt("seconds", 10).coerceIn(3, 60),
                it.optBoolean("onStart", true),
                it.optBoolean("inPlayer", true),
                it.optInt("playerSeconds", 10).coerceIn(3, 60),
                it.optBoolean("skippable", false)
            )
        }
        return Remote(
            server = o.optString("server").trim().trimEnd('/'),
            logoMain = logos?.optString("main").orEmpty(),
            logoSmall = logos?.optString("small").orEmpty(),
            colors = colors,
            banner = banner
        )
    }
}
