package online.dorlelio.player

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The settings' buttons write their message after work on Dispatchers.IO. The rule's default
 * dispatcher would resume that on the IO thread, beside the main thread's frames, as the app never
 * does; this one resumes it on the test's thread.
 */
@RunWith(AndroidJUnit4::class)
class SettingsTest : UiTest() {
    override val effects get() = StandardTestDispatcher()

    @Test fun settingsShowAccountUpdateCacheAndLogout() {
        click("Ayarlar")
        see("Hesap: Aktif")
        val vm = model()
        rule.waitUntil(10_000) { !vm.refreshing } // the first load, which would fill the cache again
        click("Güncellemeleri Kontrol Et")
        flash("IPTV listesi yenilendi.")
        click("Önbelleği Temizle")
        flash("Önbellek temizlendi.")
        see("Önbellek: 0 bayt")
        click("Çıkış Yap")
        see("Hesabınla giriş yap")
    }
}
