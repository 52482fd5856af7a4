package online.dorlelio.player

// Raw katalog → UI verisi tek yerde kurulur; sıralama + index + "kategorisiz" otomatik.
data class Catalog(
    val cats: List<Category>, // içerik barındıran kategoriler
    val items: List<Media>, // tüm içerik, eklenme tarihine göre azalan
    val byCat: Map<String, List<Media>> // kategori id → içerik
) {
    companion object {
        val EMPTY = Catalog(emptyList(), emptyList(), emptyMap())
        const val OTHER = "__other" // sahte "kategorisiz" id'si

        /**
         * Items are sorted newest first, and every category list keeps that order. An item with
         * several ids appears in each list.
         */
        fun of(rawCats: List<Category>, raw: List<Media>): Catalog {
            val items = raw.sortedByDescending { it.added }
            val byCat = HashMap<String, MutableList<Media>>()
            for (m in items) for (c in m.categoryIds) byCat.getOrPut(c) { mutableListOf() }.add(m)

            val known = rawCats.map { it.id }.toSet()
            // An item with an empty categoryIds list also counts as an orphan and lands in OTHER.
            val orphans = items.filter { m -> m.categoryIds.none { it in known } }

            // The first category with a given id wins, and categories with no items are dropped.
            val cats = rawCats.distinctBy { it.id }.filter { !byCat[it.id].isNullOrEmpty() }.toMutableList()
            if (orphans.isNotEmpty()) {
                // OTHER is appended after the real categories, so it always shows last.
                byCat[OTHER] = orphans.toMutableList()
                cats.add(Category(OTHER, "Diğer"))
            }
            return Catalog(cats, items, byCat)
        }
    }
}
