/*
 * Feeds small JSON samples containing malformed entries to the parsers, to pin down what is
 * skipped, trimmed or defaulted. The list parsers read the samples from temporary files, while the
 * episode and EPG parsers take them as strings.
 */
package online.dorlelio.player

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

/** XtreamApi's parsers on small JSON files, and Catalog.of. */
@RunWith(AndroidJUnit4::class)
class ParseTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun file(json: String): File = tmp.newFile().apply { writeText(json) }

    @Test fun channelsAndCategories() {
        // The bare 5 and the entry without an id are dropped. "7" reads as 7, the first
        // category_ids value is used when category_id is absent, a null icon becomes empty and " 2
        // " is trimmed.
        val chans = XtreamApi.parseChannels(file("""[{"stream_id":"7","name":"A","stream_icon":null,"category_ids":[3,4],"extra":{"x":[1]}},
            5, {"name":"no id"}, {"stream_id":8,"name":"B","category_id":" 2 "}]"""))
        assertEquals(listOf(Channel(7, "A", "", "3"), Channel(8, "B", "", "2")), chans)
        assertEquals(listOf(Category("1", "Spor")), XtreamApi.parseCategories(file("""[{"category_id":" 1","category_name":"Spor "}]""")))
    }

    @Test fun moviesAndSeries() {
        // A rating of 0.0 comes out empty, and an empty extension falls back to mp4.
        val m = XtreamApi.parseMovies(file("""[{"stream_id":1,"name":"F","category_id":"5","category_ids":[5,6],"added":"99","rating":"0.0","container_extension":""}]""")).single()
        assertEquals(listOf("5", "6"), m.categoryIds)
        assertEquals("", m.rating)
        assertEquals("mp4", m.ext)
        assertEquals(99L, m.added)
        // backdrop_path given as an array yields its first element, and a missing category gives
        // an empty id and an empty list.
        val s = XtreamApi.parseSeries(file("""[{"series_id":2,"name":"D","cover":"c","backdrop_path":["b1","b2"],"last_modified":"5","plot":"p","rating":"8"}]""")).single()
        assertEquals(Media(Kind.SERIES, 2, "D", "c", "b1", "", emptyList(), 5L, "p", "8", ""), s)
    }

    @Test fun episodesBySeasonInBothShapes() {
        // Season 1's only episode has a null id, so the season disappears; season 2 comes back as
        // 20, 21 even though 21 is listed first.
        val byKey = XtreamApi.parseEpisodes("""{"episodes":{"2":[{"id":"21","episode_num":2,"title":null},{"id":"20","episode_num":1,"title":"Bir"}],"1":[{"id":null}]}}""")
        assertEquals(listOf(2), byKey.keys.toList())
        assertEquals(listOf(20, 21), byKey[2]!!.map { it.id })
        assertEquals("mp4", byKey[2]!![0].ext)
        val byIndex = XtreamApi.parseEpisodes("""{"episodes":[[{"id":"1","container_extension":"mkv"}],[{"id":"2"}]]}""")
        assertEquals(listOf(1, 2), byIndex.keys.toList())
        assertEquals("mkv", byIndex[1]!![0].ext)
    }

    @Test fun shortEpgDecodesTitlesAndDropsBadEntries() {
        val epg = XtreamApi.parseShortEpg("""{"epg_listings":[
            {"title":"SGFiZXI=","description":"plain text!","start_timestamp":"200","stop_timestamp":"300"},
            {"title":"QQ==","start_timestamp":"100","stop_timestamp":"150"},
            {"title":"QQ==","start_timestamp":"400","stop_timestamp":"400"}]}""")
        // The entry whose start equals its stop is dropped. The rest come sorted by start, with
        // seconds turned into milliseconds, and the description comes through unchanged.
        assertEquals(listOf(EpgItem("A", 100_000, 150_000, ""), EpgItem("Haber", 200_000, 300_000, "plain text!")), epg)
    }

    @Test fun catalogSortsGroupsAndCollectsOrphans() {
        fun media(id: Int, added: Long, vararg cats: String) = Media(Kind.MOVIE, id, "m$id", "", "", cats.firstOrNull() ?: "", cats.toList(), added, "", "", "mp4")
        val c = Catalog.of(
            listOf(Category("a", "A"), Category("empty", "E"), Category("a", "A2"), Category("b", "B")),
            listOf(media(1, 10, "a"), media(2, 30, "a", "b"), media(3, 20, "zzz"), media(4, 5)),
        )
        // Items sort newest first by added: 30, 20, 10, 5 gives 2, 3, 1, 4. The repeated a keeps
        // its first name, the empty category is dropped, and zzz or no category falls under OTHER,
        // which is listed last.
        assertEquals(listOf(2, 3, 1, 4), c.items.map { it.id })
        assertEquals(listOf("A", "B", "Diğer"), c.cats.map { it.name })
        assertEquals(listOf(2, 1), c.byCat["a"]!!.map { it.id })
        assertEquals(listOf(3, 4), c.byCat[Catalog.OTHER]!!.map { it.id })
    }
}
