/*
 * Drives the playing screen with remote key events through UiTest's helpers. Each test checks
 * either on-screen text or the stream path the app then requests from the mock server, and most
 * start with channel 101 playing.
 */
package online.dorlelio.player

import android.view.KeyEvent
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith

/** The player's panels, through its keys. */
@RunWith(AndroidJUnit4::class)
class PlayerTest : UiTest() {
    @Test fun channelPanelPlaysTheChosenChannel() {
        playFirstChannel()
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        see("1  Bir")
        // Left, down, right and centre end on 201, the only channel in the second category.
        key(KeyEvent.KEYCODE_DPAD_LEFT)
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        requested("/live/demo/demo/201.m3u8")
        gone("1  Bir")
    }

    @Test fun settingsStepChangesAspectRatio() {
        playFirstChannel()
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        see("‹ Sığdır ›")
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        see("‹ Doldur ›")
        key(KeyEvent.KEYCODE_MENU)
        gone("Oynatıcı ayarları")
    }

    @Test fun controlBarForwardMovesThePosition() {
        see("Son Eklenen Filmler")
        click("Filmler")
        click("Kara Yol")
        requested("/movie/demo/demo/1001.mp4")
        key(KeyEvent.KEYCODE_DPAD_UP)
        see("⏸ Duraklat")
        // One step forward from the start shows 00:10.
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        see("00:10 /")
    }

    @Test fun infoBarShowsNowAndNext() {
        playFirstChannel()
        key(KeyEvent.KEYCODE_INFO)
        see("Haberler")
        see("Sonra")
    }

    @Test fun typedNumberSwitchesChannel() {
        playFirstChannel()
        // Typing 3 then centre picks the third channel in list order, 201.
        key(KeyEvent.KEYCODE_3)
        see("3")
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        requested("/live/demo/demo/201.m3u8")
    }
}
