/*
 * Plays a text script of remote-control steps against the running activity under Robolectric.
 * Before the first step, the window leaves touch mode and three seconds pass. Each non-blank line
 * not starting with # is then split into a command and an argument, dispatched, and followed by a
 * printout of all visible texts and the focused node. pause moves wall time and the Compose test
 * clock together, so work on real threads and clock-driven UI both advance.
 */
package online.dorlelio.player

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's remote control (see README): starts MainActivity and plays the key script
 * named by -Ddenge.script (type TEXT, key NAME, hold NAME, wait MS, shot NAME), printing the
 * screen's text after each step. Not part of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(AndroidJUnit4::class)
class Drive {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun drive() {
        // A remote's keys leave touch mode on a device; NATIVE graphics starts the window in it.
        rule.activityRule.scenario.onActivity {
            val root = it.window.decorView.parent
            // The view root and this method are not public API, so reflection reaches them; if the
            // method is missing, getDeclaredMethod throws before any step runs.
            root.javaClass.getDeclaredMethod("ensureTouchModeLocally", Boolean::class.java).apply { isAccessible = true }.invoke(root, false)
        }
        pause(3000)
        screen("start")
        val script = System.getProperty("denge.script")?.takeIf { it.isNotBlank() }?.let { File(it).readLines() }.orEmpty()
        for (line in script.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            // The appended empty string lets a bare command destructure: "shot" alone gives shot
            // and an empty name.
            val (cmd, arg) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            // key DPAD_CENTER sends KEYCODE_DPAD_CENTER; an unknown key name gives KEYCODE_UNKNOWN
            // rather than an error, while an unknown command fails the run.
            when (cmd) {
                "type" -> rule.onNode(isFocused()).performTextInput(arg)
                "key", "hold" -> key(KeyEvent.keyCodeFromString("KEYCODE_$arg"), cmd == "hold")
                "wait" -> pause(arg.toLong())
                "shot" -> shot(arg)
                else -> error("unknown step: $line")
            }
            pause(400)
            screen(line)
        }
    }

    private fun pause(ms: Long) {
        // Runs whole 100 ms slices, at least one: wait 250 runs two slices and wait 50 still runs
        // one.
        repeat((ms / 100).toInt().coerceAtLeast(1)) { Thread.sleep(100); rule.mainClock.advanceTimeBy(100) }
    }

    private fun key(code: Int, hold: Boolean) = rule.activityRule.scenario.onActivity { Fixtures.press(it, code, hold) }

    private fun screen(step: String) {
        val texts = rule.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { l -> l.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) }
        }
        // Reading the merged tree here lets a focused container report the texts of its merged
        // children.
        val focus = rule.onAllNodes(isFocused(), useUnmergedTree = false).fetchSemanticsNodes().flatMap { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())
        }
        println("== $step\n" + texts.filter { it.isNotBlank() }.joinToString(" | ") + "\n   focus: " + focus.joinToString(" | "))
    }

    private fun shot(name: String) = rule.activityRule.scenario.onActivity {
        val decor = it.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The target folder must already exist in the working directory.
        File("target/$name.png").outputStream().use { o -> bmp.compress(Bitmap.CompressFormat.PNG, 100, o) }
        println("shot: target/$name.png")
    }
}
