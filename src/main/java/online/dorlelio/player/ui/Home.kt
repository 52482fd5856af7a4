/*
 * Builds the home screen from the view model's movies, series, recent channels and live channels.
 * Slider slides and the row specs are derived once per input change and then turned into
 * LazyColumn items, with a section header wherever the section changes. Until anything is ready, a
 * status box with a retry action is shown instead. The FocusRequester `first` is handed to the
 * bridge on every composition and is attached either to the slider or, when there are no slides,
 * to the bar's refresh button, so initial focus always has one target.
 */
package online.dorlelio.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.util.Locale
import online.dorlelio.player.AppViewModel
import online.dorlelio.player.Channel
import online.dorlelio.player.Media
import online.dorlelio.player.PlayRequest

/**
 * Only applies when no row title matches isEditorPick; if one matches, the list ends right after
 * it, which can be more or fewer than nine rows.
 */
private const val MAX_ROWS = 9

@Composable
fun HomeScreen(vm: AppViewModel, onPlay: (PlayRequest) -> Unit, onOpen: (Media) -> Unit, onTab: (Int) -> Unit) {
    val movies = vm.movies; val series = vm.series
    // Keyed on the movies and series objects, so slides are rebuilt only when the view model
    // replaces them.
    val slides = remember(movies, series) { buildSlides(movies.items, series.items) }
    val hasSlides = slides.isNotEmpty()

    val first = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    val bridge = LocalBridge.current
    // Runs after every successful composition, so the bridge always holds the current requester;
    // nothing happens when no bridge is provided.
    SideEffect { bridge?.content = first }

    // Kısa süreli toast; 2.5 sn sonra kendiliğinden kapanır.
    var toast by remember { mutableStateOf<String?>(null) }
    // The effect is keyed on the message, so a new message cancels the running delay and starts a
    // fresh 2.5 s timer.
    LaunchedEffect(toast) { if (toast != null) { delay(2500); toast = null } }

    // Tüm satırlar remember — scroll/focus recompose'larında yeniden hesaplanmaz.
    // Liste "Editör Seçimi" satırından sonra kesilir; o yoksa en çok MAX_ROWS satır.
    val specs = remember(vm.recentIds, movies, series) {
        val all = buildList {
            if (vm.recentIds.isNotEmpty()) add(Spec("rec", "Son İzlenenler", "Canlı Kanallar"))
            if (movies.items.isNotEmpty()) {
                add(Spec("movies", "Son Eklenen Filmler", "Filmler", movies.items, "Tüm Filmler", 2))
                // A category with no byCat entry still gets a row, just with an empty poster list.
                movies.cats.forEach { c -> add(Spec("m_${c.id}", c.name, "Filmler", movies.byCat[c.id].orEmpty())) }
            }
            if (series.items.isNotEmpty()) {
                add(Spec("series", "Son Eklenen Diziler", "Diziler", series.items, "Tüm Diziler", 3))
                series.cats.forEach { c -> add(Spec("s_${c.id}", c.name, "Diziler", series.byCat[c.id].orEmpty())) }
            }
        }
        val i = all.indexOfFirst { it.title.isEditorPick() }
        // Example: rows [rec, movies, m_1, "Editör Seçimi", m_3] give i = 3 and keep four rows;
        // with no match and 15 rows, the first nine are kept.
        all.take(if (i >= 0) i + 1 else MAX_ROWS)
    }
    // Gösterilecek içerik var mı?
    val ready = hasSlides || vm.channels.isNotEmpty() || specs.isNotEmpty()

    // Slider varsa ilk odak slider'a; yoksa ilk odaklanılabilir ögeye.
    // Satırlar gelip composition yerleşsin diye kısa gecikme; hatalar yutulur.
    LaunchedEffect(ready, hasSlides) {
        if (!ready) return@LaunchedEffect
        // Setting focus before the slider or bar is attached would throw, and the exception is
        // swallowed below.
        delay(150)
        // Without slides, focus moves to the next focusable node, which is normally the bar's
        // refresh button.
        runCatching { if (hasSlides) first.requestFocus() else fm.moveFocus(FocusDirection.Next) }
    }

    // The early return skips the list entirely, so nothing below composes while there is no
    // content.
    if (!ready) { StatusBox(vm.refreshing, vm.error) { vm.load() }; return }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 32.dp, top = 0.dp, end = 32.dp, bottom = 40.dp)
        ) {
            // takeUnless passes the requester to the bar only when there is no slider, so it is
            // never attached to two nodes.
            item(key = "bar") { HomeBar(vm, onTab, first.takeUnless { hasSlides }, toast = { toast = it }) }
            if (hasSlides) item(key = "slider") { Slider(slides, first, onOpen) }
            specs.forEachIndexed { i, s ->
                if (i == 0 || specs[i - 1].section != s.section) item(key = "h_${s.section}") { SectionTitle(s.section) }
                item(key = s.key) { SpecRow(s, vm, onPlay, onOpen, onTab) }
            }
            // Reached only when content exists but there are no rows, which means only live
            // channels are loaded.
            if (specs.isEmpty()) item(key = "hint") { HomeHint() }
        }
        // Drawn after the LazyColumn inside the same Box, so it overlays the list rather than
        // scrolling with it.
        toast?.let {
            Text(
                it, Modifier.align(Alignment.BottomCenter).padding(bottom = 36.dp)
                    .background(Pal.card, RoundedCornerShape(20.dp)).padding(horizontal = 22.dp, vertical = 10.dp),
                fontSize = 16.sp,
            )
        }
    }
}

// Üst çubuk: logo, hesap adı, listeleri yenileme ve Canlı TV kısayolu.
// Slider yokken [first] (köprünün içerik hedefi) yenileme düğmesine bağlanır.
@Composable
private fun HomeBar(vm: AppViewModel, onTab: (Int) -> Unit, first: FocusRequester?, toast: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(top = 20.dp), verticalAlignment = Alignment.CenterVertically) {
        BrandLogo(false, Modifier.width(150.dp).heightIn(max = 48.dp))
        Spacer(Modifier.width(16.dp))
        Text(vm.user, Modifier.weight(1f), color = Pal.muted, fontSize = 15.sp)
        // The same button also carries the focus requester when there is no slider.
        SmallButton("Listeleri Yenile", if (first != null) Modifier.focusRequester(first) else Modifier) { vm.load(); toast("Listeler yenileniyor…") }
        Spacer(Modifier.width(10.dp))
        SmallButton("Canlı TV") { onTab(1) }
    }
}

// Yalnız canlı kanallar varken: Canlı TV'ye yönlendirir.
@Composable
private fun HomeHint() {
    Text(
        "Film ve dizi bulunamadı. Canlı kanallar için soldaki menüden Canlı TV'yi aç.",
        Modifier.padding(start = 4.dp, top = 28.dp), color = Pal.muted, fontSize = 17.sp,
    )
}

// Bir satır: "rec" son izlenenler, diğerleri film/dizi listesi ("tümü" kendi sekmesine gider).
@Composable
private fun SpecRow(s: Spec, vm: AppViewModel, onPlay: (PlayRequest) -> Unit, onOpen: (Media) -> Unit, onTab: (Int) -> Unit) {
    // Only the "rec" spec has no list of its own; its items come from vm.recents at composition
    // time.
    if (s.key == "rec") RecentRow(vm, onPlay)
    else MediaRow(s.title, s.list.orEmpty(), onOpen, s.seeAll) { onTab(s.tab) }
}

// Son izlenen kanal: OK o kanaldan başlayarak listeyi oynatır, basılı OK listeden kaldırır.
@Composable
private fun RecentItem(c: Channel, fm: FocusManager, vm: AppViewModel, onPlay: (PlayRequest) -> Unit) {
    ChannelTile(c, label = true, onLong = {
        // Odak satırdaki komşuya geçer (son kutudan sola); satır boşalınca alttaki satıra.
        val rec = vm.recents
        val i = rec.indexOf(c)
        fm.moveFocus(if (i < rec.lastIndex) FocusDirection.Right else if (i > 0) FocusDirection.Left else FocusDirection.Down)
        vm.removeRecent(c.id)
    }) {
        val rec = vm.recents
        // indexOf returns -1 if the channel has left the list, and the coercion then starts
        // playback at the first recent.
        onPlay(liveRequest(vm, rec, rec.indexOf(c).coerceAtLeast(0)))
    }
}

// Bölüm başlığı: solda aksan şeridi + kalın 26sp metin.
@Composable
fun SectionTitle(text: String) {
    Row(Modifier.padding(start = 4.dp, top = 22.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(width = 5.dp, height = 26.dp)
                .background(Pal.accent, RoundedCornerShape(3.dp))
        )
        Spacer(Modifier.width(12.dp))
        Text(text, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun HomeRow(title: String, hint: String? = null, content: LazyListScope.() -> Unit) {
    // Başlık (isteğe bağlı ipucuyla) ve altında yatay kaydırılan satır.
    Column {
        Row(Modifier.padding(start = 4.dp, top = 8.dp), verticalAlignment = Alignment.Bottom) {
            Text(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            if (hint != null) { Spacer(Modifier.width(14.dp)); Text(hint, color = Pal.muted, fontSize = 13.sp) }
        }
        // The row's content lambda is applied directly to the LazyRow, so callers add tiles with
        // item and items.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

@Composable
fun RecentRow(vm: AppViewModel, onPlay: (PlayRequest) -> Unit) {
    val fm = LocalFocusManager.current
    val rec = vm.recents
    HomeRow("Son İzlenenler", hint = "OK'a basılı tut: listeden kaldır") {
        // Channel ids are used as keys, so each id may appear only once in recents.
        items(rec.size, key = { rec[it].id }) { idx -> RecentItem(rec[idx], fm, vm, onPlay) }
    }
}

@Composable
fun MediaRow(
    title: String,
    shown: List<Media>,
    onOpen: (Media) -> Unit,
    seeAllLabel: String? = null,
    onSeeAll: () -> Unit = {},
) {
    HomeRow(title) {
        if (seeAllLabel != null) {
            // The see-all tile comes first and is sized like the posters.
            item(key = "lead") { SeeAllTile(seeAllLabel, POSTER_W, POSTER_H, onClick = onSeeAll) }
        }
        items(shown, key = { it.id }) { m -> PosterTile(m) { onOpen(m) } }
    }
}

// "Editör Seçimi" başlıklı satırı yakalar; satır listesi onun ardından kesilir.
// Aksanlı/aksansız yazımlar (Seçimi/Secimi) tek bir aksansız alt dizeyle eşleşir.
private fun String.isEditorPick(): Boolean {
    // With the Turkish locale, "EDITÖR SEÇIMI" becomes "editör seçımı", and the replacements below
    // turn it into "editor secimi".
    val n = lowercase(Locale("tr"))
        .replace("\u0307", "") // birleştirici üst nokta (i̇ → i)
        .replace('ı', 'i').replace('ö', 'o').replace('ü', 'u')
        .replace('ş', 's').replace('ç', 'c').replace('ğ', 'g')
    // This is a substring test, so a title such as "Haftanın Editör Seçimi" also matches.
    return "editor secimi" in n
}

// Slider slaytları: görseli olmayanlar atlanır, her kaynaktan en çok 6 öge alınır
// ve film/dizi sırayla dizilir.
private fun buildSlides(movies: List<Media>, series: List<Media>): List<Media> {
    fun pick(list: List<Media>): List<Media> =
        list.filter { it.poster.isNotBlank() || it.backdrop.isNotBlank() }.take(6)
    val m = pick(movies); val s = pick(series)
    // Interleaves the two lists. Example: movies [a, b, c] and series [x] give a, x, b, c, with at
    // most twelve slides.
    return buildList { for (i in 0 until maxOf(m.size, s.size)) { m.getOrNull(i)?.let(::add); s.getOrNull(i)?.let(::add) } }
}
