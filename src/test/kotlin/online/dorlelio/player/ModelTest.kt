/*
 * Tests AppViewModel built directly on the test application. It polls the view model's fields
 * while running the main looper by hand, since the network work happens on other threads. Each
 * test sets the server and login through Fixtures.prefs first, and shuts a server down to make it
 * unreachable. slow() keeps a refresh in flight while the test changes account or server, and its
 * different channel list shows whether a late reply got through.
 */
package online.dorlelio.player

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import androidx.compose.ui.graphics.Color
import online.dorlelio.player.ui.Pal
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** AppViewModel against a MockWebServer IPTV server, as MainActivity creates it. */
@RunWith(AndroidJUnit4::class)
class ModelTest {
    private val server = Fixtures.iptv()

    @After fun stop() {
        Config.PANEL_URL = ""
        server.shutdown()
    }

    /**
     * Each call builds a new view model, so whatever a second one sees came through preferences or
     * the disk cache.
     */
    private fun vm() = AppViewModel(ApplicationProvider.getApplicationContext<Application>())

    /** Runs the main looper until [done] holds (network calls finish on their own threads). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Fails after ten seconds; idle() runs what is queued on the main looper, and the
            // short sleep lets network threads progress.
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Waits [ms] while the main looper runs. */
    private fun pass(ms: Long) {
        val end = System.currentTimeMillis() + ms
        until { System.currentTimeMillis() > end }
    }

    /** [server] a second late on each request, with one channel of its own: a refresh still in flight. */
    private fun slow() = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Everything except the channel list goes to the shared server's dispatcher, and every
            // reply, forwarded or not, waits one second for its headers.
            override fun dispatch(request: RecordedRequest) =
                (if (request.requestUrl!!.queryParameter("action") != "get_live_streams") server.dispatcher.dispatch(request)
                else MockResponse().setBody("""[{"stream_id":9,"name":"Eski","category_id":"1"}]"""))
                    .setHeadersDelay(1, TimeUnit.SECONDS)
        }
        start()
    }

    private fun login(vm: AppViewModel, u: String, p: String): String? {
        vm.login(u, p)
        until { !vm.busy }
        return vm.error
    }

    @Test fun loginGivesEachFailureItsMessage() {
        Fixtures.prefs(server, login = false)
        val vm = vm()
        // A whitespace-only user name, a wrong password, old/old's expired status and, once the
        // server is shut, a failed connection each give their own message, and loggedIn stays
        // false.
        assertEquals("Kullanıcı adı ve şifre gerekli", login(vm, " ", "demo"))
        assertEquals("Kullanıcı adı veya şifre hatalı", login(vm, "demo", "yanlış"))
        assertEquals("Hesap durumu: Expired", login(vm, "old", "old"))
        server.shutdown()
        assertTrue(login(vm, "demo", "demo")!!.startsWith("Bağlantı kurulamadı"))
        assertEquals(false, vm.loggedIn)
    }

    @Test fun loginStoresTheAccount() {
        Fixtures.prefs(server, login = false)
        val vm = vm()
        // The padded user name is accepted and stored as demo, which a fresh view model reads
        // back.
        assertNull(login(vm, " demo ", "demo"))
        assertTrue(vm.loggedIn)
        assertEquals("demo", vm().user)
        vm.verifyAccount()
        until { vm.accountStatus == "Aktif" }
    }

    @Test fun catalogsComeFromTheDiskCacheWhenTheServerIsDown() {
        Fixtures.prefs(server)
        val first = vm()
        first.load()
        until { !first.refreshing && first.series.items.isNotEmpty() }
        assertTrue(first.cacheSize() > 0)
        server.shutdown()
        val second = vm()
        second.load()
        until { !second.refreshing }
        // With the server down, a new view model gets the cached ids, names and count back, with
        // no channel or movie error.
        assertEquals(listOf(101, 102, 201), second.channels.map { it.id })
        assertEquals(listOf("Kara Yol", "Son Vuruş"), second.movies.items.map { it.name })
        assertEquals(1, second.series.items.size)
        assertNull(second.moviesError)
        assertNull(second.error)
    }

    @Test fun catalogFailureWithoutCacheGivesMessages() {
        Fixtures.prefs(server)
        server.shutdown()
        val vm = vm()
        vm.load()
        until { !vm.refreshing }
        assertTrue(vm.error!!.startsWith("Kanallar yüklenemedi"))
        assertTrue(vm.moviesError!!.startsWith("Filmler yüklenemedi"))
        assertTrue(vm.seriesError!!.startsWith("Diziler yüklenemedi"))
    }

    @Test fun logoutStopsTheRunningRefresh() {
        val old = slow()
        Fixtures.prefs(old)
        val vm = vm()
        vm.load()
        // logout comes while slow() still holds the replies; after 2.5 s the late answers must
        // have filled no list, set no error and written no .json file under the lists cache
        // folder.
        vm.logout()
        pass(2500)
        assertTrue(vm.channels.isEmpty() && vm.movies.items.isEmpty())
        assertNull(vm.error)
        val lists = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "lists")
        assertEquals(emptyList<String>(), lists.list()!!.filter { it.endsWith(".json") }) // no cached catalog
        old.shutdown()
    }

    @Test fun favouritesAndRecentsOutliveTheViewModel() {
        Fixtures.prefs(server)
        val vm = vm()
        // 101 toggled twice ends unfavoured, leaving 201; watching 101 twice keeps one entry, and
        // removing 102 leaves 101.
        vm.toggleFav(101); vm.toggleFav(201); vm.toggleFav(101)
        vm.markWatched(101); vm.markWatched(102); vm.markWatched(101)
        vm.removeRecent(102)
        val next = vm()
        assertEquals(listOf(201), next.favIds)
        assertEquals(listOf(101), next.recentIds)
    }

    @Test fun panelConfigIsAppliedAndABadOneKeepsTheCache() {
        Fixtures.prefs(server, login = false)
        val panel = MockWebServer()
        // The first view model gets the good config and the second gets the malformed one; the
        // second still reports the first config's banner.
        panel.enqueue(MockResponse().setBody(Fixtures.panel(Fixtures.url(server))))
        panel.enqueue(MockResponse().setBody("{bad"))
        Config.PANEL_URL = panel.url("/config.json").toString()
        Config.server = "http://old.example"
        val vm = vm()
        until { vm.remoteReady }
        assertEquals(Fixtures.url(server), Config.server)
        assertEquals(Fixtures.url(server) + "/logo.png", Branding.logoMain)
        assertEquals(Color.Red, Pal.accent)
        assertTrue(vm.banner!!.skippable)
        val again = vm()
        until { again.remoteReady }
        assertEquals(Fixtures.url(server) + "/banner.png", again.banner?.image)
        panel.shutdown()
        Pal.apply(emptyMap())
    }

    @Test fun aNewServerEndsTheOldServersRefreshFirst() {
        val old = slow()
        Fixtures.prefs(old)
        val vm = vm()
        vm.load()
        // The switch comes while the slow server's channel reply is pending; once that reply could
        // have landed, the list must still be the new server's.
        vm.applyRemote(Remote(Fixtures.url(server), "", "", emptyMap(), null))
        until { vm.channels.isNotEmpty() }
        pass(2500)
        assertEquals(listOf(101, 102, 201), vm.channels.map { it.id })
        server.shutdown()
        // With the new server also down, a fresh view model's cached channels are the new
        // server's, not stream 9.
        val next = vm()
        next.load()
        until { !next.refreshing }
        assertEquals(listOf(101, 102, 201), next.channels.map { it.id })
        old.shutdown()
    }
}
