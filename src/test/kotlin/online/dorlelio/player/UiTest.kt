package online.dorlelio.player

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.robolectric.Shadows.shadowOf

/** A test that starts without a saved login. */
annotation class LoggedOut

/** A test whose app reads its config from the server's /panel. */
annotation class WithPanel

/** A test that starts with the IPTV server down. */
annotation class ServerDown

/** MainActivity started as the launcher starts it, against a MockWebServer IPTV server. */
abstract class UiTest {
    protected val server: MockWebServer = Fixtures.iptv()

    /** Saves a login (unless the test is @LoggedOut) before the activity starts. */
    @get:Rule(order = 0) val setup = object : TestWatcher() {
        override fun starting(d: Description) {
            Fixtures.prefs(server, d.getAnnotation(LoggedOut::class.java) == null)
            if (d.getAnnotation(WithPanel::class.java) != null) Config.PANEL_URL = Fixtures.url(server) + "/panel"
            if (d.getAnnotation(ServerDown::class.java) != null) server.shutdown()
        }
    }
    /** The context that the screens' effects and coroutine scopes run in (the rule's default when empty). */
    protected open val effects: CoroutineContext get() = EmptyCoroutineContext
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(effects)
    protected val app get() = rule.activityRule.scenario

    @After fun stop() {
        Config.PANEL_URL = ""
        server.shutdown()
    }

    /** Waits until [t] is on screen; prints the screen when it never comes. */
    protected fun see(t: String) = try {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        println(rule.onRoot(useUnmergedTree = true).printToString()); throw e
    }

    /** Waits, frame by frame, for a message that shows for a few seconds only. */
    protected fun flash(t: String) {
        rule.mainClock.autoAdvance = false
        try {
            val end = System.currentTimeMillis() + 10_000
            while (rule.onAllNodesWithText(t).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "no \"$t\"" }
                rule.mainClock.advanceTimeByFrame()
                Thread.sleep(5)
                // Work that ends on Dispatchers.Main (clearCache) waits in the main looper, which frames do not run.
                shadowOf(Looper.getMainLooper()).idle()
            }
        } finally {
            rule.mainClock.autoAdvance = true
        }
    }

    protected fun gone(t: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty() }

    protected fun click(t: String) = rule.onAllNodesWithText(t)[0].performClick()

    protected fun key(code: Int, hold: Boolean = false) {
        rule.mainClock.advanceTimeBy(300) // past the screens' first-focus delays
        app.onActivity { Fixtures.press(it, code, hold) }
        rule.waitForIdle()
    }

    /** Waits for a request to [path] (earlier requests are passed over). */
    protected fun requested(path: String) = rule.waitUntil(10_000) {
        generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.any { it.path == path }
    }

    /** The activity's view model. */
    protected fun model(): AppViewModel {
        lateinit var vm: AppViewModel
        app.onActivity { vm = ViewModelProvider(it)[AppViewModel::class.java] }
        return vm
    }

    protected fun pref(k: String): String? = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("denge", Context.MODE_PRIVATE).getString(k, null)

    /** Home, then the Live TV tab, then the first channel playing. */
    protected fun playFirstChannel() {
        see("Son Eklenen Filmler")
        click("Canlı TV")
        see("Haber 24")
        click("Bir")
        requested("/live/demo/demo/101.m3u8")
    }
}
