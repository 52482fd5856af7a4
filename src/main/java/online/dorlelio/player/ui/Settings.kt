/*
 * Builds the settings and help screen as one lazy column. It shows account status and cache size,
 * then action buttons, then every group of the REMOTE key-help table as a header followed by its
 * rows. A nullable message state is shared by the cache and update buttons and is cleared by an
 * effect four seconds after it is set. The first button's focus requester goes to the bridge, if
 * there is one, and is focused shortly after the screen opens. The speed-test button registers
 * with RestoreFocus under SPEED_TEST so it can take focus again later.
 */
package online.dorlelio.player.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.dorlelio.player.AppViewModel

// Uzaktan kumanda, klavye ve dokunmatik ekran yardımı; bölüm bölüm gruplu.
private val REMOTE: List<Pair<String, List<Help>>> = listOf(
    "Genel" to listOf(
        Help("Sol / Sağ", "Sol menü ile içerik arasında geçiş; satırlarda yan yana gezinme"),
        Help("Yukarı / Aşağı", "Menüde sekmeler arasında, listelerde satırlar arasında gezinme"),
        Help("OK", "Seçili öğeyi aç / oynat"),
        Help("Geri", "Bir önceki ekrana dön; sekmelerde Ana Sayfa'ya dön; Ana Sayfa'da uygulamadan çık"),
    ),
    "Ana Sayfa ve listeler" to listOf(
        Help("Slider: Sağ", "Sonraki film / dizi (slider kendiliğinden de ilerler)"),
        Help("Slider: Sol", "Sol menüye geç"),
        Help("Slider: OK", "Filmi oynat / dizinin bölümlerini aç"),
        Help("Son İzlenenler: OK basılı", "Kanalı listeden kaldır"),
        Help("Canlı TV: OK basılı", "Kanalı favorilere ekle / çıkar"),
        Help("Arama kutusu: OK", "Ekran klavyesini aç (Aşağı: sonuçlara geç)"),
    ),
    "Canlı yayın" to listOf(
        Help("Yukarı / CH+", "Sonraki kanal"),
        Help("Aşağı / CH-", "Önceki kanal"),
        Help("OK", "Kanal listesini aç (çalan kanal seçili gelir)"),
        Help("OK basılı", "Kanalı favorilere ekle / çıkar"),
        Help("Sol", "Kategoriler (kanal listesi, kategori sütunundan açılır)"),
        Help("Sağ", "Oynatıcı ayarları (görüntü oranı, ses, altyazı)"),
        Help("0 - 9", "Kanal numarasını yaz; 2 sn sonra veya OK ile o kanala git"),
        Help("Menü / Altyazı / Ses tuşu", "Oynatıcı ayarlarını aç"),
        Help("Info", "Bilgi çubuğu: kanal, şimdi / sonra program, saat"),
        Help("Rehber", "Kanal listesini aç"),
        Help("Geri", "Açık paneli kapat; panel yoksa yayından çık"),
    ),
    "Kanal listesi paneli" to listOf(
        Help("Yukarı / Aşağı", "Listede gezin"),
        Help("Sol / Sağ", "Kategoriler ile kanallar arasında geç"),
        Help("OK", "Kanalı aç"),
        Help("OK basılı", "Favori ekle / çıkar"),
        Help("Geri", "Paneli kapat (15 sn işlem yapılmazsa kendiliğinden kapanır)"),
    ),
    "Oynatıcı ayarları paneli" to listOf(
        Help("Yukarı / Aşağı", "Satır seç"),
        Help("Sol / Sağ", "Değeri değiştir: görüntü oranı, ses, altyazı, oynatma hızı"),
        Help("OK", "Sonraki seçenek / eylem (favori, tam ekran, yayını yenile)"),
        Help("Menü / Geri", "Paneli kapat"),
    ),
    "Film ve dizi" to listOf(
        Help("Sol / Sağ", "10 sn geri / ileri (basılı tutunca 30 sn)"),
        Help("İleri sar / Geri sar", "10 sn ileri / geri (basılı tutunca 30 sn)"),
        Help("OK / Oynat-Duraklat", "Duraklat / devam et"),
        Help("Yukarı / Aşağı", "Kontrol çubuğunu aç"),
        Help("CH+ / CH- / Sonraki / Önceki", "Sonraki / önceki bölüm"),
        Help("Menü / Altyazı / Ses tuşu", "Oynatıcı ayarlarını aç"),
        Help("Info", "Bilgi çubuğu: ilerleme ve süre"),
        Help("Geri", "Açık paneli kapat; panel yoksa oynatıcıdan çık"),
    ),
    "Film ve dizi kontrol çubuğu" to listOf(
        Help("Sol / Sağ", "Düğmeler arasında gezin (ilerleme çubuğunda 10 sn sar)"),
        Help("Yukarı", "İlerleme çubuğuna çık; Sol / Sağ ile sar"),
        Help("Aşağı", "Düğmelere dön"),
        Help("OK", "Seçili düğmeyi çalıştır: önceki / sonraki bölüm, ±10 sn, oynat-duraklat, ses / altyazı, oran"),
        Help("Geri", "Kapat (7 sn işlem yapılmazsa kendiliğinden kapanır)"),
    ),
    "Klavye ve dokunmatik ekran" to listOf(
        Help("F", "Tam ekranı aç / kapat"),
        Help("Z", "Görüntü oranını değiştir"),
        Help("Rakam tuşları", "Canlı yayında kanal numarası"),
        Help("Tek dokunuş", "Kontrolleri göster / gizle"),
        Help("Çift dokunuş", "Film / dizide ekranın sağı +10 sn, solu -10 sn"),
        Help("İlerleme çubuğuna dokunuş", "O ana atla"),
    ),
)

/** The restore id of the speed test's button. */
const val SPEED_TEST = "speed"

/**
 * Emits the screen. onSpeedTest is passed straight to the speed-test button, so navigation is left
 * to the caller.
 */
@Composable
fun SettingsScreen(vm: AppViewModel, onSpeedTest: () -> Unit) {
    // Jobs started here belong to this composition and are cancelled when the screen leaves it,
    // along with any clear or update still running.
    val scope = rememberCoroutineScope()
    // Null means nothing is shown. The LaunchedEffect above restarts on every new text, so a
    // second message set within four seconds gets a full four seconds of its own.
    var msg by remember { mutableStateOf<String?>(null) }
    // Bilgi mesajı 4 sn sonra kendiliğinden kaybolur
    LaunchedEffect(msg) { if (msg != null) { delay(4000); msg = null } }

    // One width is shared by every button so they line up in a single column.
    val btn = Modifier.width(340.dp)
    val first = remember { FocusRequester() }
    val bridge = LocalBridge.current
    // Runs after every successful composition, so the bridge's content is reassigned to the same
    // requester each time. Nothing happens when LocalBridge provides null.
    SideEffect { bridge?.content = first }
    // Waits 150 ms before asking for focus. If requestFocus throws, for example because the button
    // is not yet attached, runCatching swallows it and the screen opens with nothing focused.
    LaunchedEffect(Unit) { delay(150); runCatching { first.requestFocus() } }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { SectionTitle("Ayarlar ve yardım") }

        // === Hesap / güncelleme ===
        item { Text("Hesap: ${vm.accountStatus}", color = Color.White, fontSize = 15.sp) }
        // cacheSize is a plain call, not state, so the figure is only read when this item
        // composes.
        item { Text("Önbellek: ${formatBytes(vm.cacheSize())}", color = Color.White, fontSize = 15.sp) }
        // The item is always present, even when msg is null and it draws nothing, so the items
        // after it keep their positions.
        item { msg?.let { Text(it, color = Pal.accent, fontSize = 14.sp) } }
        item {
            PrimaryButton(btn, "Lisansı Yenile", focusRequester = first) { vm.verifyAccount() }
        }
        item {
            // The message is set only after clearCache returns. If it throws, no message appears.
            PrimaryButton(btn, "Önbelleği Temizle") { scope.launch { vm.clearCache(); msg = "Önbellek temizlendi." } }
        }
        item {
            // This uses the same pattern as clearing the cache. The message is shown only once
            // runUpdate has finished inside the coroutine.
            PrimaryButton(btn, "Güncellemeleri Kontrol Et") { scope.launch { vm.runUpdate(); msg = "IPTV listesi yenilendi." } }
        }

        // === İnternet hızı ===
        item {
            // The focus comes back here when the speed test closes.
            val fr = remember { FocusRequester() }
            // Registers this requester under the SPEED_TEST id, so focus can come back to this
            // button.
            RestoreFocus(SPEED_TEST, fr)
            PrimaryButton(btn, "İnternet Hızı Ölç", focusRequester = fr, trailing = ">", onClick = onSpeedTest)
        }
        item {
            // Logout sets no message.
            PrimaryButton(btn, "Çıkış Yap") { vm.logout() }
        }

        item { Spacer(Modifier.height(12.dp)) }

        // === Uzaktan kumanda: tuslar bolum bolum ===
        item { SectionTitle("Uzaktan kumanda tuşları") }
        // Each pair in REMOTE becomes one header item plus one item per help entry, in list order.
        for ((title, helps) in REMOTE) {
            // Lazy keys must be unique, so the group titles in REMOTE must not repeat.
            item(key = "g_$title") { GroupHeader(title) }
            // Row keys combine the title and the index, for example "h_Genel_0" for the first row
            // of the first group.
            items(helps.size, key = { "h_${title}_$it" }) { idx -> HelpRow(helps[idx]) }
        }
    }
}

/** Yardım satırı: tuş ve açıklaması. */
private class Help(val key: String, val text: String)

@Composable
private fun GroupHeader(title: String) {
    /**
     * The top padding separates the header from the last row of the group before it.
     */
    Text(title, color = Pal.muted, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 10.dp))
}

/** Ayarlar düğmesi: solda yazı, isteğe bağlı sağda işaret. */
@Composable
private fun PrimaryButton(modifier: Modifier, text: String, focusRequester: FocusRequester? = null, trailing: String? = null, onClick: () -> Unit) {
    // FocusBox gives the focused flag f. When focused, the text switches to the background colour
    // so it stays readable on the accent fill.
    FocusBox(modifier.height(52.dp), base = Pal.line, focusedColor = Pal.accent, focusRequester = focusRequester, onClick = onClick) { f ->
        val c = if (f) Pal.bg else Color.White
        Row(Modifier.fillMaxWidth().padding(horizontal = 22.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the label take all the free space, which pushes the optional
            // trailing mark to the right edge.
            Text(text, Modifier.weight(1f), color = c, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (trailing != null) Text(trailing, color = c, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun HelpRow(h: Help) {
    // The row fills the width up to 820 dp. Its click action is empty, so pressing OK on a help
    // row does nothing.
    FocusBox(modifier = Modifier.fillMaxWidth().widthIn(max = 820.dp), shape = RoundedCornerShape(10.dp), onClick = {}) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A fixed 230 dp key column keeps every description starting at the same x position.
            Text(h.key, color = Pal.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(230.dp).padding(end = 12.dp))
            Text(h.text, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Uses decimal thresholds (powers of 1000). 1_500_000 gives "1.5 MB", 2_345 gives "2 KB" and 999
 * gives "999 bayt". format uses the default locale, so under a Turkish locale the separator is a
 * comma, as in "1,5 MB".
 */
private fun formatBytes(b: Long): String = when {
    b >= 1_000_000_000 -> "%.1f GB".format(b / 1e9)
    b >= 1_000_000 -> "%.1f MB".format(b / 1e6)
    // KB values are rounded to whole numbers, while MB and GB keep one decimal.
    b >= 1_000 -> "%.0f KB".format(b / 1e3)
    else -> "$b bayt"
}
