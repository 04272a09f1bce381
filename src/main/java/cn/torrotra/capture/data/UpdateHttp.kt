/*
 * Fetches update metadata and update packages over HTTPS, each bounded by an overall deadline and
 * a caller-supplied cancellation check. Both public calls go through read, which validates the
 * address, configures the connection and starts a daemon watchdog. The watchdog disconnects once
 * the call is cancelled or the deadline passes, so a blocked read fails instead of hanging. The
 * response body is then handed to a consumer: metadata buffers it as UTF-8 text, and download
 * passes it to UpdatePackageStore.receive.
 */
package cn.torrotra.capture.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

internal class UpdateHttp(
    private val connectionFactory: (URL) -> HttpsURLConnection = { it.openConnection() as HttpsURLConnection },
    private val deadlineMs: Long = 180_000,
) {
    // The deadline is the smaller of deadlineMs and 20 seconds, so with the default 180000 ms the
    // metadata fetch gets 20000 ms.
    fun metadata(url: String, cancelled: () -> Boolean): String = read(url, cancelled, minOf(deadlineMs, 20_000)) { source ->
        val output = ByteArrayOutputStream(); val buffer = ByteArray(4096); var total = 0L
        while (true) {
            val count = source.read(buffer); if (count < 0) break
            // The size is checked before writing, so the read that crosses METADATA_MAX_BYTES
            // throws and no more than the limit is ever buffered.
            total += count; if (total > UpdateRelease.METADATA_MAX_BYTES) throw IOException("更新信息过大")
            output.write(buffer, 0, count)
        }
        output.toString(Charsets.UTF_8.name())
    }

    fun download(release: UpdateRelease, store: UpdatePackageStore, cancelled: () -> Boolean, progress: (Long) -> Unit): File =
        read(release.url, cancelled, deadlineMs) { store.receive(release, it, cancelled, progress) }

    private fun <T> read(address: String, cancelled: () -> Boolean, timeout: Long, consume: (InputStream) -> T): T {
        val url = URL(address)
        // Non-https schemes, embedded credentials and fragments are rejected before any connection
        // is opened.
        require(url.protocol == HTTPS_PROTOCOL && url.userInfo == null && url.ref == null) { "更新服务必须使用 HTTPS" }
        // System.nanoTime is monotonic, so wall-clock changes cannot stretch or cut short the
        // deadline.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout)
        checkActive(cancelled, deadline)
        val connection = connectionFactory(url)
        val watchdog = Executors.newSingleThreadScheduledExecutor { runnable -> Thread(runnable, "update-timeout").also { it.isDaemon = true } }
        return try {
            // Redirects are not followed, so a 3xx response reaches the status check and fails as
            // a non-200 code.
            connection.instanceFollowRedirects = false; connection.useCaches = false
            connection.connectTimeout = CONNECT_TIMEOUT_MS; connection.readTimeout = READ_TIMEOUT_MS
            // Identity encoding keeps the counted bytes equal to the file's own bytes, which
            // receive compares against release.bytes.
            connection.setRequestProperty("Accept-Encoding", "identity")
            connection.setRequestProperty("Cache-Control", "no-cache")
            // Drops the connection once cancelled or past the deadline, unblocking pending I/O.
            watchdog.scheduleAtFixedRate({ if (cancelled() || System.nanoTime() >= deadline) connection.disconnect() }, 50, 50, TimeUnit.MILLISECONDS)
            checkActive(cancelled, deadline)
            // Reading responseCode is what sends the request, and the watchdog is already running
            // to bound it.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) throw IOException("更新服务暂不可用（${connection.responseCode}）")
            // Checking again after consume discards a result that finished after cancellation or
            // at the deadline.
            connection.inputStream.use { input -> consume(input).also { checkActive(cancelled, deadline) } }
        } catch (e: Exception) {
            // A cancellation or timeout takes precedence over the failure it caused.
            checkActive(cancelled, deadline)
            throw e
        } finally { watchdog.shutdownNow(); connection.disconnect() }
    }

    private fun checkActive(cancelled: () -> Boolean, deadline: Long) {
        // Cancellation is tested before the deadline, so when both apply the caller sees the
        // cancellation message.
        if (cancelled() || Thread.currentThread().isInterrupted) throw InterruptedIOException("更新下载已取消")
        if (System.nanoTime() >= deadline) throw InterruptedIOException("更新连接超时，请稍后重试")
    }

    private companion object {
        const val HTTPS_PROTOCOL = "https"
        const val CONNECT_TIMEOUT_MS = 15_000
        const val READ_TIMEOUT_MS = 20_000
    }
}
