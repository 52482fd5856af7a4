/*
 * Robolectric UI tests that run the whole app against the test server. Each test finds nodes by
 * their visible text, sends simulated remote keys, and checks what appears, which node has focus,
 * which stream paths the server was asked for, and which preferences were stored. The helpers and
 * annotations such as LoggedOut, WithPanel and ServerDown come from UiTest.
 */
package online.dorlelio.player

import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import online.dorlelio.player.ui.TABS
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppTest : UiTest() {
    private fun focus(t: String) {
        // Advancing the virtual clock by 300 ms lets each screen's own delayed first-focus request
        // happen first, so it cannot take focus back after this call.
        rule.mainClock.advanceTimeBy(300) // after the screen's own first focus
        rule.onNode(hasText(t) and hasClickAction()).performSemanticsAction(SemanticsActions.RequestFocus)
    }

    @Test fun startWithSavedLoginShowsHomeRows() {
        see("Son Eklenen Filmler")
        see("Aksiyon")
        click("Listeleri Yenile")
        flash("Listeler yenileniyor…")
        click("Tüm Filmler")
        see("Ara…")
    }

    @LoggedOut @Test fun loginByKeysOpensMainScreen() {
        see("Hesabınla giriş yap")
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("demo")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("demo")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        see("Son Eklenen Filmler")
        assertEquals("demo", pref("u"))
    }

    @LoggedOut @WithPanel @Test fun startBannerOpensItsLinkAndBackSkipsIt() {
        see("Atla")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        // OK on the banner must start an activity whose data is the banner's link on the test
        // server.
        app.onActivity { assertEquals(Fixtures.url(server) + "/kampanya", shadowOf(it).nextStartedActivity?.dataString) }
        key(KeyEvent.KEYCODE_BACK)
        gone("Atla")
        see("Hesabınla giriş yap")
    }

    @ServerDown @Test fun failedCatalogShowsRetry() {
        click("Filmler")
        see("Filmler yüklenemedi")
        see("Tekrar Dene")
    }

    /**
     * Waits up to 5 s for a focused node whose text contains t, because focus moves after delays
     * and recompositions.
     */
    private fun focused(t: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(hasText(t, substring = true) and isFocused()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun leftGoesToTheRailRightBackAndBackGoesHome() {
        see("Son Eklenen Filmler")
        click("Ayarlar")
        focused("Lisansı Yenile")
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        // Any rail tab may hold focus after Left, so the check accepts any label from TABS.
        rule.waitUntil(5_000) { TABS.any { (label, _) -> rule.onAllNodes(hasText(label) and isFocused()).fetchSemanticsNodes().isNotEmpty() } }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        focused("Lisansı Yenile")
        key(KeyEvent.KEYCODE_BACK)
        see("Son Eklenen Filmler")
    }

    @Test fun liveChannelPlaysZapsAndBackReturnsToTile() {
        playFirstChannel()
        // In a live player, Up steps to the next channel, so the next stream is requested and both
        // channels appear in the "rec" preference, newest first.
        key(KeyEvent.KEYCODE_DPAD_UP)
        requested("/live/demo/demo/102.m3u8")
        rule.waitUntil(5_000) { pref("rec") == "102,101" }
        key(KeyEvent.KEYCODE_BACK)
        // Back closes the player, and focus must return to the tile of the channel that was
        // playing last.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("İki") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun liveHoldAddsFavouriteAndSearchFilters() {
        see("Son Eklenen Filmler")
        click("Canlı TV")
        see("Haber 24")
        focus("Bir")
        key(KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
        see("Favoriler (1)")
        rule.onNode(hasSetTextAction()).performTextInput("haber")
        gone("İki")
        see("Haber 24")
    }

    @Test fun recentHoldRemovesOnlyThatChannel() {
        model().run { markWatched(101); markWatched(201) }
        see("Bir")
        focus("Bir")
        // Drains the requests made during startup, so the final check sees only what the held
        // press caused.
        while (server.takeRequest(500, TimeUnit.MILLISECONDS) != null) Unit // the start's own requests
        key(KeyEvent.KEYCODE_DPAD_CENTER, hold = true)
        focused("Haber 24")
        assertEquals("201", pref("rec"))
        // The release pressed nothing: no stream, no list reload ("Listeleri Yenile").
        assertNull(server.takeRequest(1, TimeUnit.SECONDS)?.path)
    }

    @Test fun movieOpensPlayer() {
        see("Son Eklenen Filmler")
        click("Filmler")
        see("Son Vuruş")
        click("Son Vuruş")
        requested("/movie/demo/demo/1002.mkv")
    }

    @Test fun seriesEpisodePlaysWithTheRestOfItsSeason() {
        see("Son Eklenen Filmler")
        click("Diziler")
        see("Uzun Yol")
        click("Uzun Yol")
        see("Sezon 2")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        focused("Yola Çıkış")
        key(KeyEvent.KEYCODE_DPAD_UP)
        focused("Sezon 1")
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        focused("Yola Çıkış")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        requested("/series/demo/demo/5011.mp4")
        // In an on-demand request, CHANNEL_UP steps to the next episode of the same season without
        // wrapping, which requests the following file.
        key(KeyEvent.KEYCODE_CHANNEL_UP)
        requested("/series/demo/demo/5012.mp4")
        key(KeyEvent.KEYCODE_BACK)
        focused("İlk Durak")
        click("Sezon 2")
        see("Dönüş")
        // Back now closes the series detail overlay, so its season list disappears.
        key(KeyEvent.KEYCODE_BACK)
        gone("Sezon 1")
    }

    @Test fun speedTestShowsFailureWhenServerIsDown() {
        // The speed test is pointed at a missing path, and the server is then shut down, so the
        // test cannot connect.
        Config.SPEED_SERVER = Fixtures.url(server) + "/none"
        server.shutdown()
        click("Ayarlar")
        click("İnternet Hızı Ölç")
        see("Bağlantı kurulamadı")
        see("Tekrar Test Et")
        click("Kapat")
        see("Lisansı Yenile")
    }
}
