/*
 * Runs SpeedTest's ping, download and upload against a MockWebServer set as Config.SPEED_SERVER.
 * It checks for a non-negative ping, positive rates and some progress values.
 */
package online.dorlelio.player

import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ping, download and upload measured against a local speed server. */
class SpeedTestTest {
    private val server = MockWebServer().apply {
        // bodyLimit 0 keeps none of the uploaded bytes in memory.
        bodyLimit = 0
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().apply {
                // The bytes parameter asks for that many zero bytes, capped at 1,000,000; a
                // missing parameter or 0 gives an empty body.
                val n = request.requestUrl!!.queryParameter("bytes")?.toLong() ?: 0
                if (n > 0) setBody(Buffer().write(ByteArray(minOf(n, 1_000_000L).toInt())))
            }
        }
        start()
    }

    @After fun stop() = server.shutdown()

    @Test fun measuresPingDownloadAndUpload() = runBlocking {
        Config.SPEED_SERVER = Fixtures.url(server)
        assertTrue(SpeedTest.ping() >= 0)
        val seen = ArrayList<Double>()
        val down = SpeedTest.download(2) { seen.add(it) }
        assertTrue(down > 0 && seen.isNotEmpty())
        assertTrue(SpeedTest.upload(2) {} > 0)
        assertTrue(server.requestCount > 7)
    }
}
