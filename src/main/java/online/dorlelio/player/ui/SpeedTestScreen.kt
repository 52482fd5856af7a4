/*
 * Runs a three-step internet speed test (latency, download, upload) and shows it as a gauge, a
 * status line and three result cards. start() owns one coroutine job that moves phase through
 * PING, DOWN, UP and DONE, or to FAILED, writing results into remembered state that the composable
 * body reads on each recomposition. Progress callbacks from SpeedTest write into live, which
 * drives both the gauge and the big number while a step runs. The running job is cancelled before
 * a restart and on both paths that call onClose.
 */
package online.dorlelio.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlin.math.ln
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.dorlelio.player.SpeedTest

// Test aşamaları
private const val READY = 0
/**
 * Only DOWN, UP and DONE put a number in the gauge centre; READY and PING show a dash.
 */
private const val PING = 1
private const val DOWN = 2
private const val UP = 3
private const val DONE = 4
private const val FAILED = 5

/** İnternet hız testi ekranı: gecikme, indirme ve yükleme ölçümü. */
@Composable
fun SpeedTestScreen(onClose: () -> Unit) {
    // phase: 0=hazır 1=ping 2=download 3=upload 4=bitti 5=başarısız
    var phase by remember { mutableIntStateOf(READY) }
    // Null means not measured yet, so each result card shows a dash until its value is set;
    // results from finished steps stay visible after a later step fails.
    var ping by remember { mutableStateOf<Int?>(null) }
    var down by remember { mutableStateOf<Double?>(null) }
    var up by remember { mutableStateOf<Double?>(null) }
    // Canlı ölçüm değeri; ibre ve sayı bundan beslenir
    var live by remember { mutableDoubleStateOf(0.0) }
    var err by remember { mutableStateOf<String?>(null) }
    // Kept so a restart, Back or Close can cancel the test that is still running.
    var job by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val closeFocus = remember { FocusRequester() }

    // Cancels any earlier run first so two jobs never write the same state, then clears every
    // result and runs the steps in order; each step starts only after the previous suspend call
    // returns.
    fun start() {
        job?.cancel()
        ping = null
        down = null
        up = null
        live = 0.0
        err = null
        job = scope.launch {
            try {
                phase = PING
                ping = SpeedTest.ping()
                phase = DOWN
                // live is reset before each measured step so the gauge does not start from the
                // previous step's final speed.
                live = 0.0
                down = SpeedTest.download { live = it }
                phase = UP
                live = 0.0
                up = SpeedTest.upload { live = it }
                phase = DONE
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so that Retry, Back or Close ends the job quietly
                // instead of showing the failure message.
                throw ce
            } catch (e: Exception) {
                // Any other exception ends the run in FAILED with its message, and the steps after
                // the failing one do not run.
                err = "Bağlantı kurulamadı (${e.message})"
                phase = FAILED
            }
        }
    }

    // Açılışta testi başlat ve odağı Kapat'a ver
    LaunchedEffect(Unit) {
        start()
        // The short delay gives the Close button time to attach its requester; runCatching absorbs
        // the exception requestFocus throws if it is still not attached.
        delay(150)
        runCatching { closeFocus.requestFocus() }
    }

    BackHandler {
        job?.cancel()
        onClose()
    }

    // While measuring, the gauge follows live; once done it holds the download result, so the
    // upload speed never appears on the gauge. On the log scale below, 24 Mbps gives ln 25 / ln
    // 501 ≈ 0.52, about half the arc, and anything above 500 is clamped to 1.
    val shown = when (phase) {
        DOWN, UP -> live
        DONE -> down ?: 0.0
        else -> 0.0
    }
    // Logaritmik ölçek: 500 Mbps ibrenin sonuna denk gelir
    val frac by animateFloatAsState(
        targetValue = (ln(1 + shown) / ln(501.0)).coerceIn(0.0, 1.0).toFloat(),
        animationSpec = tween(250),
        label = "gauge",
    )

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Pal.glow, Pal.bg))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text("İnternet Hız Testi", fontSize = 28.sp, fontWeight = FontWeight.Bold)

            // Büyük mbps sayacı
            Box(Modifier.size(220.dp), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize()) {
                    val thickness = 16.dp.toPx()
                    // Offsetting by half the stroke and shrinking the arc by a full stroke keeps
                    // the whole stroke inside the 220 dp box.
                    val topLeft = Offset(thickness / 2, thickness / 2)
                    val arcSize = Size(size.width - thickness, size.height - thickness)
                    // 270 derecelik yay, 135 derece başlangıç
                    drawArc(
                        Pal.line, 135f, 270f, false, topLeft, arcSize,
                        style = Stroke(thickness, cap = StrokeCap.Round),
                    )
                    // Below 0.004 (about one degree of sweep) the accent arc is skipped, so a zero
                    // reading draws no round-capped dot at the start.
                    if (frac > 0.004f) {
                        drawArc(
                            Pal.accent, 135f, frac * 270f, false, topLeft, arcSize,
                            style = Stroke(thickness, cap = StrokeCap.Round),
                        )
                    }
                }
                // Other phases show a dash rather than a misleading 0.0.
                val showVal = phase == DOWN || phase == UP || phase == DONE
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        if (showVal) fmt1(shown) else "—",
                        fontSize = 48.sp, fontWeight = FontWeight.Bold,
                    )
                    Text("Mbps", color = Pal.muted, fontSize = 15.sp)
                }
            }

            // Etiket: anlık faz mesajı
            Text(
                when (phase) {
                    PING -> "Gecikme ölçülüyor…"
                    DOWN -> "İndirme ölçülüyor…"
                    UP -> "Yükleme ölçülüyor…"
                    // The verdict judges only the download speed; a missing value counts as 0.0
                    // and gives the weak-connection text.
                    DONE -> verdict(down ?: 0.0)
                    FAILED -> err ?: "Test başarısız"
                    else -> "Hazırlanıyor…"
                },
                color = if (phase == FAILED) Pal.live
                    else if (phase == DONE) Pal.accent else Pal.muted,
                fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.widthIn(max = 460.dp),
            )

            // Sonuç kutuları
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                Stat("Ping", ping?.let { "$it ms" } ?: "—")
                Stat("İndirme", down?.let { "${fmt1(it)} Mbps" } ?: "—")
                Stat("Yükleme", up?.let { "${fmt1(it)} Mbps" } ?: "—")
            }

            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // Restarting clears all three cards and the gauge before the new run begins.
                GoldButton("Tekrar Test Et", onClick = { start() })
                GoldButton("Kapat", Modifier.focusRequester(closeFocus),
                    onClick = { job?.cancel(); onClose() })
            }
        }
    }
}

/**
 * Thresholds are checked from the highest down and the first match wins: 10 Mbps fails 25, passes
 * 8 and gives the Full HD text, while exactly 4 gives the HD text.
 */
private fun verdict(downMbps: Double): String = when {
    downMbps >= 25 -> "Bağlantın 4K dahil tüm yayınlar için yeterli."
    downMbps >= 8 -> "Full HD yayınlar için yeterli."
    downMbps >= 4 -> "HD yayın için yeterli, Full HD'de takılma olabilir."
    else -> "Bağlantı zayıf: yayınlarda donma ve takılma olabilir."
}

/**
 * String.format uses the default locale, so 12.34 shows as "12.3", or as "12,3" under a
 * comma-decimal locale such as Turkish.
 */
private fun fmt1(v: Double) = "%.1f".format(v)

@Composable
private fun Stat(label: String, value: String) {
    // A fixed width keeps the three cards equal in size whatever the length of their values.
    Column(
        Modifier
            .width(140.dp)
            .background(Pal.card, RoundedCornerShape(12.dp))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = Pal.muted, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}
