/*
 * Builds a two-pane browse screen: a left column of category entries and, on the right, a search
 * field above an adaptive grid of tiles. LiveScreen and MediaScreen both feed their data into the
 * generic BrowseScreen and supply their own tile. The selected key and the search text are the
 * shared state; together they choose which list the grid shows. Focusing a category selects it,
 * and clicking a category moves focus right toward the content.
 */
package online.dorlelio.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import online.dorlelio.player.AppViewModel
import online.dorlelio.player.Catalog
import online.dorlelio.player.Category
import online.dorlelio.player.Media
import online.dorlelio.player.PlayRequest

/**
 * Live variant: passes favorites, so a Favoriler entry appears. A long press toggles the channel
 * as a favorite. A click builds a play request from the list currently shown and the tile's index
 * in it.
 */
@Composable
fun LiveScreen(vm: AppViewModel, onPlay: (PlayRequest) -> Unit) {
    BrowseScreen(
        cats = vm.categories, byCat = vm.byCat, all = vm.channels, favs = vm.favorites,
        allLabel = "Tüm Kanallar", name = { it.name }, key = { it.id }, minCell = 160.dp,
    ) { c, list, i ->
        ChannelTile(c, label = true, onLong = { vm.toggleFav(c.id) }, onClick = { onPlay(liveRequest(vm, list, i)) })
    }
}

/**
 * Media variant without favorites. When the catalog has no items, StatusBox is shown in place of
 * the browser, so BrowseScreen's "Yükleniyor…" text is only reachable from LiveScreen.
 */
@Composable
fun MediaScreen(catalog: Catalog, allLabel: String, loading: Boolean, error: String?, onRetry: () -> Unit, onOpen: (Media) -> Unit) {
    if (catalog.items.isEmpty()) { StatusBox(loading, error, onRetry); return }
    BrowseScreen(
        cats = catalog.cats, byCat = catalog.byCat, all = catalog.items, favs = null,
        allLabel = allLabel, name = { it.name }, key = { it.id }, minCell = 140.dp,
    ) { m, _, _ -> PosterTile(m, onClick = { onOpen(m) }) }
}

/**
 * Generic over the item type T. name feeds the search, key gives the grid its stable item keys,
 * and tile draws one item given the shown list and its index.
 */
@Composable
fun <T> BrowseScreen(
    cats: List<Category>,
    byCat: Map<String, List<T>>,
    all: List<T>,
    favs: List<T>?,
    allLabel: String,
    name: (T) -> String,
    key: (T) -> Any,
    minCell: Dp,
    tile: @Composable (item: T, list: List<T>, index: Int) -> Unit,
) {
    // Holds "all", "fav" or a category id. It is also the lookup key into byCat.
    var sel by remember { mutableStateOf("all") }
    var query by remember { mutableStateOf("") }
    val catFirst = remember { FocusRequester() }
    val focus = LocalFocusManager.current
    val bridge = LocalBridge.current
    // Runs after every successful composition, so the bridge always holds the requester of the
    // first category entry.
    SideEffect { bridge?.content = catFirst }
    // Runs once when the screen enters composition. The short delay lets the list lay out first,
    // and runCatching swallows the failure if the requester is not yet attached.
    LaunchedEffect(Unit) {
        delay(100)
        runCatching { catFirst.requestFocus() }
    }

    val q = query.trim()
    // A non-blank search overrides the category choice and filters the whole list. For example,
    // query " ab " trims to "ab" and matches a name like "TABLE" regardless of case.
    val list = remember(sel, query, all, favs, byCat) {
        if (q.isNotEmpty()) all.filter { name(it).contains(q, ignoreCase = true) }
        else when (sel) {
            "all" -> all
            "fav" -> favs.orEmpty()
            else -> byCat[sel].orEmpty()
        }
    }
    // Hide categories with no content.
    val shownCats = remember(cats, byCat) { cats.filter { !byCat[it.id].isNullOrEmpty() } }

    Row(Modifier.fillMaxSize().padding(top = 24.dp), verticalAlignment = Alignment.Top) {
        LazyColumn(
            Modifier.width(260.dp).fillMaxHeight(),
            contentPadding = PaddingValues(start = 24.dp, top = 4.dp, end = 12.dp, bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            item { CatItem(allLabel, sel == "all", catFirst) { sel = "all" } }
            // Shown only when favs is non-null, with its current count in the label.
            if (favs != null) item {
                CatItem("Favoriler (${favs.size})", sel == "fav", remember { FocusRequester() }) { sel = "fav" }
            }
            // Each entry remembers its own requester inside its item scope, so it stays stable
            // across recompositions of that row.
            items(shownCats) { c ->
                CatItem(c.name, sel == c.id, remember { FocusRequester() }) { sel = c.id }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight().padding(start = 12.dp, end = 28.dp)) {
            // Confirming the search moves focus down, away from the field and toward the results.
            DField(query, { query = it }, "Ara…",
                imeAction = ImeAction.Search,
                onDone = { focus.moveFocus(FocusDirection.Down) })
            Spacer(Modifier.height(14.dp))
            if (list.isEmpty()) {
                Text(
                    when {
                        // Checked first, so an empty favorites list with no query gets the hint
                        // text. With a query, an empty favorites filter falls through to "Sonuç
                        // bulunamadı.".
                        sel == "fav" && query.isBlank() -> "Henüz favori yok. Bir kanalda OK'a basılı tutarak ekleyebilirsin."
                        all.isEmpty() -> "Yükleniyor…"
                        else -> "Sonuç bulunamadı."
                    },
                    color = Pal.muted, fontSize = 16.sp,
                )
            } else {
                // Adaptive columns fit as many cells as the width allows, each at least minCell
                // wide. For example, 700dp at 160dp with 14dp gaps gives 4 columns, since 5 would
                // need 856dp.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minCell),
                    contentPadding = PaddingValues(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 40.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keys must be unique within list, because the lazy grid rejects duplicate
                    // keys.
                    itemsIndexed(list, key = { _, it -> key(it) }) { i, it -> tile(it, list, i) }
                }
            }
        }
    }
}

@Composable
private fun CatItem(label: String, selected: Boolean, requester: FocusRequester, onSelect: () -> Unit) {
    val focus = LocalFocusManager.current
    // onFocus selects the entry, so moving focus through the column switches the grid live. A
    // click also selects it, then sends focus right into the content pane.
    FocusBox(
        Modifier.fillMaxWidth().height(46.dp),
        base = Color.Transparent, focusedColor = Pal.card,
        ring = false,
        focusRequester = requester,
        onFocus = onSelect,
        onClick = { onSelect(); focus.moveFocus(FocusDirection.Right) },
    ) { focused ->
        Text(
            label,
            color = if (selected || focused) Pal.accent else Color.White,
            fontSize = 17.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        )
    }
}
