/*
 * Keeps login details, the server address and two integer id lists in one private
 * SharedPreferences file; each setter writes asynchronously through apply, and lists are stored as
 * comma-joined strings.
 */
package online.dorlelio.player

import android.content.Context

/** Giriş bilgisi, sunucu adresi, favoriler ve son izlenenler yerelde saklanır. */
class Store(ctx: Context) {
    private val sp = ctx.getSharedPreferences("denge", Context.MODE_PRIVATE)

    var user: String?
        get() = sp.getString("u", null)
        set(v) = sp.edit().putString("u", v).apply()

    var pass: String?
        get() = sp.getString("p", null)
        set(v) = sp.edit().putString("p", v).apply()

    /** Panelin adresi. */
    var server: String?
        get() = sp.getString("server", null)
        set(v) = sp.edit().putString("server", v).apply()

    var favorites: List<Int>
        get() = ids("fav")
        set(v) = save("fav", v)

    /** Son izlenen kanallar. */
    var recents: List<Int>
        get() = ids("rec")
        set(v) = save("rec", v)

    /**
     * Entries that do not parse are dropped, so an unset key gives an empty list and "3,x,5" gives
     * [3, 5].
     */
    private fun ids(k: String) =
        (sp.getString(k, "") ?: "").split(',').mapNotNull { it.toIntOrNull() }

    /**
     * Order and duplicates are kept as given.
     */
    private fun save(k: String, v: List<Int>) =
        sp.edit().putString(k, v.joinToString(",")).apply()
}
