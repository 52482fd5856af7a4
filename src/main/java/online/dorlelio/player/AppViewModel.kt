package online.dorlelio.player

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.dorlelio.player.ui.Pal

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val store = Store(app)
    private val dir = File(app.cacheDir, "lists").apply { mkdirs() }

    var loggedIn by mutableStateOf(store.user != null && store.pass != null); private set
    var busy by mutableStateOf(false); private set            // login in flight
    var refreshing by mutableStateOf(false); private set      // background refresh
    private var refreshJob: Job? = null                       // the coroutine running it
    var error by mutableStateOf<String?>(null); internal set

    var categories by mutableStateOf<List<Category>>(emptyList()); private set
    var channels by mutableStateOf<List<Channel>>(emptyList()); private set
    var byCat by mutableStateOf<Map<String, List<Channel>>>(emptyMap()); private set
    private var byId by mutableStateOf<Map<Int, Channel>>(emptyMap())

    // VOD / series catalogs (restored from cache like live channels).
    var movies by mutableStateOf(Catalog.EMPTY); internal set
    var series by mutableStateOf(Catalog.EMPTY); internal set
    var moviesError by mutableStateOf<String?>(null); internal set
    var seriesError by mutableStateOf<String?>(null); internal set

    var favIds by mutableStateOf(store.favorites); private set

    fun channel(id: Int): Channel? = byId[id]
    var recentIds by mutableStateOf(store.recents); private set

    /** Programme per channel id, cached for two minutes. */
    private val epgCache = HashMap<Int, Pair<Long, List<EpgItem>>>() // id → (fetchedAt, progs)

    suspend fun epg(id: Int): List<EpgItem> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        synchronized(epgCache) { epgCache[id]?.takeIf { now - it.first < 120_000 }?.second }
            ?.let { return@withContext it }
        val list = try {
            XtreamApi.parseShortEpg(XtreamApi.shortEpgRaw(user, store.pass ?: "", id))
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            emptyList()
        }
        synchronized(epgCache) { epgCache[id] = now to list }
        list
    }

    val user: String get() = store.user.orEmpty()
    val favorites: List<Channel> get() = favIds.mapNotNull { byId[it] }
    val recents: List<Channel> get() = recentIds.mapNotNull { byId[it] }

    fun categoryName(id: String) = categories.firstOrNull { it.id == id }?.name.orEmpty()
    fun isFav(id: Int) = id in favIds

    /** Admin announcement; null = nothing to show. */
    var banner by mutableStateOf<Banner?>(null); private set
    /** True once the startup remote fetch has completed. */
    var remoteReady by mutableStateOf(false); internal set

    init {
        // Saved server, or the default one until a remote config names another.
        Config.server = store.server ?: Config.DEFAULT_SERVER
        RemoteConfig.cached(app)?.let { applyRemote(it) }
        viewModelScope.launch {
            RemoteConfig.fetch(app)?.let { applyRemote(it) }
            remoteReady = true
        }
    }

    internal fun applyRemote(r: Remote) {
        Pal.apply(r.colors)
        Branding.logoMain = r.logoMain
        Branding.logoSmall = r.logoSmall
        banner = r.banner
        // A new server means a new catalog → wipe the cache and refetch.
        if (r.server.isNotBlank() && r.server != Config.server) {
            switchServer(r.server)
        }
    }

    /** Switches the active server and drops everything cached from the old
     *  one. Reloads if logged in, once a refresh from the old one has ended. */
    private fun switchServer(url: String) {
        Config.server = url
        store.server = url
        dir.listFiles()?.forEach { it.delete() }   // forget cached lists
        showLive(emptyList(), emptyList())
        movies = Catalog.EMPTY
        series = Catalog.EMPTY
        if (loggedIn) {
            refreshJob?.cancel()
            load()
        }
    }

    fun streamUrl(c: Channel) = XtreamApi.liveUrl(user, store.pass.orEmpty(), c.id)
    fun movieUrl(m: Media) = XtreamApi.movieUrl(user, store.pass.orEmpty(), m.id, m.ext)
    fun episodeUrl(e: Episode) = XtreamApi.episodeUrl(user, store.pass.orEmpty(), e.id, e.ext)

    /** Fetches a show's season → episodes map (on demand, on a pool thread). */
    suspend fun episodes(show: Media): Map<Int, List<Episode>> = withContext(Dispatchers.IO) {
        XtreamApi.parseEpisodes(XtreamApi.seriesInfoRaw(user, store.pass.orEmpty(), show.id))
    }

    fun login(u: String, p: String) {
        if (u.isBlank() || p.isEmpty()) {
            error = "Kullanıcı adı ve şifre gerekli"
            return
        }
        busy = true
        error = null
        viewModelScope.launch {
            try {
                val err = withContext(Dispatchers.IO) { XtreamApi.login(u.trim(), p) }
                if (err == null) {
                    store.user = u.trim()
                    store.pass = p
                    loggedIn = true
                } else error = err
            } catch (e: Exception) {
                error = "Bağlantı kurulamadı (${e.message})"
            } finally {
                busy = false
            }
        }
    }

    /** Hesap durumu (sunucunun user_info'su): "Aktif" ya da girişin hata mesajı. */
    var accountStatus by mutableStateOf("…"); private set

    fun verifyAccount() {
        val p = store.pass ?: return
        viewModelScope.launch {
            accountStatus = try {
                withContext(Dispatchers.IO) { XtreamApi.login(user, p) } ?: "Aktif"
            } catch (e: Exception) {
                "Bağlantı kurulamadı (${e.message})"
            }
        }
    }

    /** Oynatmanın başladığı öğe; oynatıcı kapanınca odak ona döner. */
    var focusId = ""; private set

    fun rememberFocus(id: String) { focusId = id }

    fun logout() {
        refreshJob?.cancel()
        synchronized(epgCache) { epgCache.clear() }
        store.user = null
        store.pass = null
        dir.listFiles()?.forEach { it.delete() }
        showLive(emptyList(), emptyList())
        movies = Catalog.EMPTY
        series = Catalog.EMPTY
        moviesError = null
        seriesError = null
        error = null
        loggedIn = false
    }

    /**
     * Pulls all three catalogs:
     *  1. paint from the on-disk cache right away (instant start),
     *  2. download fresh copies (2 requests each = full list),
     *     replace the cache and repaint.
     * If nothing ever loaded → show error. A cancelled refresh (new server,
     * logout) is let end first, so that the two never share the files.
     */
    fun load() {
        viewModelScope.launch { refreshJob?.takeIf { it.isCancelled }?.join(); runUpdate() }
    }

    /** Same as [load], but returns when the three catalogs are done. */
    suspend fun runUpdate() {
        val u = store.user ?: return
        val p = store.pass ?: return
        if (refreshing) return
        refreshing = true
        refreshJob = currentCoroutineContext()[Job]
        error = null
        try {
            // The three catalogs refresh concurrently — total wait is the
            // slowest, not the sum.
            coroutineScope {
                launch {
                    val err = sync("live", u, channels.isNotEmpty(),
                        XtreamApi.endpoint(u, p, "get_live_categories"),
                        XtreamApi.endpoint(u, p, "get_live_streams"),
                        XtreamApi::parseChannels) { cats, chans -> showLive(cats, chans) }
                    if (err != null && channels.isEmpty()) {
                        error = "Kanallar yüklenemedi (${err.message})"
                    }
                }
                launch {
                    val err = sync("vod", u, movies.items.isNotEmpty(),
                        XtreamApi.endpoint(u, p, "get_vod_categories"),
                        XtreamApi.endpoint(u, p, "get_vod_streams"),
                        XtreamApi::parseMovies) { cats, items -> movies = Catalog.of(cats, items) }
                    moviesError = if (err != null && movies.items.isEmpty())
                        "Filmler yüklenemedi (${err.message})" else null
                }
                launch {
                    val err = sync("series", u, series.items.isNotEmpty(),
                        XtreamApi.endpoint(u, p, "get_series_categories"),
                        XtreamApi.endpoint(u, p, "get_series"),
                        XtreamApi::parseSeries) { cats, items -> series = Catalog.of(cats, items) }
                    seriesError = if (err != null && series.items.isEmpty())
                        "Diziler yüklenemedi (${err.message})" else null
                }
            }
        } finally {
            refreshing = false
        }
    }

    /** Cache-then-download for one catalog; returns the error if download failed. */
    internal suspend fun <I> sync(
        kind: String,
        u: String,
        hasData: Boolean,
        catsUrl: String,
        itemsUrl: String,
        parse: (File) -> List<I>,
        onData: (List<Category>, List<I>) -> Unit,
    ): Exception? {
        val hash = u.hashCode()
        val cats = File(dir, "${kind}_c_$hash.json")
        val items = File(dir, "${kind}_s_$hash.json")
        if (!hasData) {
            val cached = withContext(Dispatchers.IO) {
                runCatching {
                    if (cats.exists() && items.exists())
                        XtreamApi.parseCategories(cats) to parse(items)
                    else null
                }.getOrNull()
            }
            if (cached != null) onData(cached.first, cached.second)
        }
        return try {
            val fresh = withContext(Dispatchers.IO) {
                val ct = File(dir, "${kind}_c_$hash.tmp")
                val it = File(dir, "${kind}_s_$hash.tmp")
                XtreamApi.download(catsUrl, ct)
                XtreamApi.download(itemsUrl, it)
                val cs = XtreamApi.parseCategories(ct)
                val cn = parse(it)
                ensureActive()                 // a cancelled refresh leaves the cache alone
                cats.delete(); items.delete()
                ct.renameTo(cats); it.renameTo(items)
                cs to cn
            }
            onData(fresh.first, fresh.second)
            null
        } catch (e: CancellationException) {
            throw e                            // never swallow coroutine cancellation
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()   // nor does it report an error
            Exception(e.message ?: e.toString())
        }
    }

    internal fun showLive(cats: List<Category>, chans: List<Channel>) {
        categories = cats
        channels = chans
        byCat = chans.groupBy { it.categoryId }
        byId = chans.associateBy { it.id }
    }

    fun toggleFav(id: Int) {
        favIds = if (id in favIds) favIds - id else favIds + id
        store.favorites = favIds
    }

    fun markWatched(id: Int) {
        recentIds = (listOf(id) + recentIds.filterNot { it == id }).take(200)
        store.recents = recentIds
    }

    fun removeRecent(id: Int) {
        recentIds = recentIds.filterNot { it == id }
        store.recents = recentIds
    }

    private var cacheTick by mutableIntStateOf(0)

    /** What [clearCache] would free: the cached lists and Coil's disk cache. */
    fun cacheSize(): Long {
        cacheTick // read, so that a screen showing the size recomposes after clearCache
        val lists = dir.listFiles()?.sumOf { it.length() } ?: 0L
        return lists + (Coil.imageLoader(getApplication()).diskCache?.size ?: 0L)
    }

    /**
     * Deletes the cached catalogs and image caches. Returns the bytes freed
     * (best effort).
     */
    suspend fun clearCache(): Long = withContext(Dispatchers.IO) {
        var freed = 0L
        dir.listFiles()?.forEach {
            freed += it.length()
            it.delete()
        }
        val ctx = getApplication<Application>()
        Coil.imageLoader(ctx).let { loader ->
            loader.diskCache?.let {
                freed += it.size
                it.clear()
            }
            loader.memoryCache?.clear()
        }
        withContext(Dispatchers.Main) { cacheTick++ }
        freed
    }

    fun clearRecents() {
        recentIds = emptyList()
        store.recents = recentIds
    }
}
