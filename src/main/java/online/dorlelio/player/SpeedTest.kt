package online.dorlelio.player

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink

object SpeedTest {

    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    private val DOWN get() = "${Config.SPEED_SERVER}/__down?bytes="
    private val UP get() = "${Config.SPEED_SERVER}/__up"

    /** Gidiş-dönüş gecikmesi (ms), isınma turu atılıp medyan alınır. */
    suspend fun ping(): Int = withContext(Dispatchers.IO) {
        val times = ArrayList<Long>()
        repeat(6) { i ->
            val t = System.nanoTime()
            http.newCall(Request.Builder().url(DOWN + "0").build()).execute().use { it.body?.bytes() }
            val ms = (System.nanoTime() - t) / 1_000_000
            if (i > 0) times.add(ms) // ilk tur soğuk (TCP/TLS) — sayılmaz
        }
        // Five timings remain after the first is dropped, so index 2 of the sorted list is the
        // median.
        times.sorted()[times.size / 2].toInt()
    }

    /**
     * İndirme hızı (Mbit/s). [onSpeed] ilk saniyeden sonra ~250 ms'de bir
     * tabandan bu yana ölçülen hızı alır. [seconds] toplam ölçüm süresidir.
     * 4 eşzamanlı çekiş; her istek 25 MB'lık bir parça ister.
     */
    suspend fun download(seconds: Int = 8, onSpeed: (Double) -> Unit): Double {
        return measure(seconds, workers = 4, onSpeed) { counter, deadline ->
            val buf = ByteArray(65536)
            while (System.nanoTime() < deadline) {
                http.newCall(Request.Builder().url(DOWN + "25000000").build()).execute().use { r ->
                    val ins = r.body?.byteStream() ?: return@use
                    // Checking the deadline here drops a 25 MB response partway. use closes it.
                    while (System.nanoTime() < deadline) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        counter.addAndGet(n.toLong())
                    }
                }
            }
        }
    }

    /**
     * Gönderme hızı (Mbit/s). 3 eşzamanlı akış, 32 KB dilimler.
     * [seconds]: toplam ölçüm süresi.
     */
    suspend fun upload(seconds: Int = 6, onSpeed: (Double) -> Unit): Double {
        return measure(seconds, workers = 3, onSpeed) { counter, deadline ->
            val chunk = ByteArray(32 * 1024) { (it * 31).toByte() } // sıkışmasın
            val bodySize = 10_000_000L
            while (System.nanoTime() < deadline) {
                val body = object : RequestBody() {
                    override fun contentType() = "application/octet-stream".toMediaType()
                    override fun contentLength() = bodySize
                    override fun writeTo(sink: BufferedSink) {
                        var left = bodySize
                        while (left > 0) {
                            // Throwing aborts the request mid-body. The caller catches it and
                            // stops this worker.
                            if (System.nanoTime() >= deadline) throw java.io.IOException("süre doldu")
                            val n = minOf(left, chunk.size.toLong()).toInt()
                            sink.write(chunk, 0, n)
                            sink.flush() // her dilimi hemen it — hız BURADA ölçülüyor
                            counter.addAndGet(n.toLong())
                            left -= n
                        }
                    }
                }
                try {
                    http.newCall(Request.Builder().url(UP).post(body).build()).execute().close()
                } catch (e: java.io.IOException) {
                    break // süre doldu ya da bağlantı koptu
                }
            }
        }
    }

    /**
     * Ortak ölçüm iskeleti: süre dolana dek [workers] paralel görev çalıştırır,
     * ~250 ms'de bir örnek alır. İlk tam saniyeden sonraki ilk örnek taban olur;
     * sonraki örnekler tabandan bu yana geçen hızı verir. Kararlı hız hiç
     * hesaplanamadıysa toplam bayt tüm süreye bölünür.
     */
    private suspend fun measure(
        seconds: Int,
        workers: Int,
        onSpeed: (Double) -> Unit,
        work: (AtomicLong, Long) -> Unit,
    ): Double = coroutineScope {
        val counter = AtomicLong(0)
        val start = System.nanoTime()
        // The Long factor keeps seconds × 1e9 from overflowing Int.
        val deadline = start + seconds * 1_000_000_000L
        // runCatching keeps one failed worker from failing the scope and cancelling the others.
        val jobs = List(workers) { async(Dispatchers.IO) { runCatching { work(counter, deadline) } } }

        var baseBytes = 0L
        var baseTime = 0L
        var stable = 0.0
        while (System.nanoTime() < deadline) {
            delay(250)
            val now = System.nanoTime()
            // İlk saniye ısınma sayılır (TCP slow-start).
            if (now - start >= 1_000_000_000L) {
                if (baseTime == 0L) {
                    baseBytes = counter.get()
                    baseTime = now
                } else {
                    // Mbit/s since the base sample: bytes × 8 / elapsed seconds / 1e6. For
                    // example, 30,000,000 bytes in 4 s gives 60 Mbit/s.
                    stable = (counter.get() - baseBytes) * 8.0 / ((now - baseTime) / 1_000_000_000.0) / 1e6
                    onSpeed(stable)
                }
            }
        }
        // Workers block and never suspend, so cancel does not stop them. They stop by checking the
        // deadline, and coroutineScope waits for them before returning.
        jobs.forEach { it.cancel() }
        if (stable == 0.0) {
            // This runs when no second sample came after the first second, such as with seconds ≤
            // 1. For example, 8 MB over 2 s gives 32 Mbit/s.
            stable = counter.get() * 8.0 / seconds / 1e6
        }
        stable
    }
}
