package online.dorlelio.player

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith

/** The app from its launcher activity against a MockWebServer IPTV server. */
annotation class LoggedOut

@RunWith(AndroidJUnit4::class)
class AppTest {
    private val server: MockWebServer = Fixtures.iptv()

    /** Saves a login (unless the test is @LoggedOut) before the activity starts. */
    @get:Rule(order = 0) val setup = object : TestWatcher() {
        override fun starting(d: Description) = Fixtures.prefs(server, d.getAnnotation(LoggedOut::class.java) == null)
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activityRule.scenario

    @After fun stop() = server.shutdown()

    /** Waits until [t] is on screen; prints the screen when it never comes. */
    private fun see(t: String) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(rule.onRoot(useUnmergedTree = true).printToString())
        throw e
    }

    private fun node(t: String) = rule.onAllNodesWithText(t)[0]

    private fun key(code: Int, hold: Boolean = false) {
        rule.mainClock.advanceTimeBy(300) // past the screens' first-focus delays
        app.onActivity {
            it.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0))
            if (hold) it.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 1))
            it.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0))
        }
        rule.waitForIdle()
    }

    private fun requested(path: String) {
        rule.waitUntil(10_000) { generateSequence { server.takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.any { it.path == path } }
    }

    private fun pref(k: String) = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("denge", Context.MODE_PRIVATE).getString(k, null)

    @Test fun startWithSavedLoginShowsHomeRows() {
        see("Son Eklenen Filmler")
        see("Aksiyon")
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

    @Test fun backFromTabGoesHome() {
        see("Son Eklenen Filmler")
        node("Ayarlar").performClick()
        see("Lisansı Yenile")
        key(KeyEvent.KEYCODE_BACK)
        see("Son Eklenen Filmler")
    }

    @Test fun liveChannelPlaysAndZaps() {
        see("Son Eklenen Filmler")
        node("Canlı TV").performClick()
        see("Haber 24")
        node("Bir").performClick()
        requested("/live/demo/demo/101.m3u8")
        key(KeyEvent.KEYCODE_DPAD_UP)
        requested("/live/demo/demo/102.m3u8")
        rule.waitUntil(5_000) { pref("rec") == "102,101" }
    }
}
