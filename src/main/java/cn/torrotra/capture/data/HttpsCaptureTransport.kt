/*
 * Sends one CaptureRequest over HTTPS and returns its status, headers and body as a
 * CaptureResponse. A daemon watchdog checks every cancellationPollMs whether the request was
 * cancelled, the calling thread was interrupted or the overall deadline passed, records the first
 * such reason in stopReason and disconnects. The calling thread runs the same checks between 64
 * KiB upload chunks and 8 KiB response reads, so a stop ends as an IllegalStateException carrying
 * that reason. The finally block always shuts down the watchdog and the connection.
 */
package cn.torrotra.capture.data

import java.io.ByteArrayOutputStream
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection

class HttpsCaptureTransport(
    private val connectionFactory: (URL) -> HttpsURLConnection = { url ->
        url.openConnection() as HttpsURLConnection
    },
    private val requestTimeoutMs: Long = 90_000L,
    private val cancellationPollMs: Long = 50L,
) : CaptureTransport {
    init {
        // Allowed ranges are 1 ms to 5 minutes for the whole request and 1 ms to 1 s for polling;
        // any other value fails construction.
        require(requestTimeoutMs in 1..300_000L && cancellationPollMs in 1..1_000L) { "网络超时设置无效" }
    }
    override fun execute(request: CaptureRequest): CaptureResponse {
        checkCancelled(request.cancelled)
        // The scheme is checked before the factory runs, so a non-HTTPS URL never opens a
        // connection.
        require(URL(request.url).protocol == "https") { "上传仅支持HTTPS连接" }
        val connection = connectionFactory(URL(request.url))
        val currentThread = Thread.currentThread()
        val startedAt = System.nanoTime()
        // With the default 90_000 ms, the deadline is 90 s after start and spans the whole
        // exchange, unlike the 15 s connect and 60 s per-read timeouts set below.
        val deadlineAt = startedAt + TimeUnit.MILLISECONDS.toNanos(requestTimeoutMs)
        val completed = AtomicBoolean(false)
        val stopReason = AtomicReference<String?>(null)
        var responseCode: Int? = null
        val monitor = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "capture-request-deadline").apply { isDaemon = true }
        }
        // Watchdog: disconnects once the request is cancelled, interrupted or past its deadline.
        val check = Runnable {
            if (!completed.get()) {
                val reason = stopReasonOf(request, currentThread, deadlineAt, stopReason)
                // compareAndSet keeps only the first reason, so later ticks that see the same stop
                // do not disconnect again.
                if (reason != null && stopReason.compareAndSet(null, reason)) connection.disconnect()
            }
        }
        val monitorTask = monitor.scheduleAtFixedRate(
            check,
            cancellationPollMs,
            cancellationPollMs,
            TimeUnit.MILLISECONDS,
        )
        try {
            request.body?.let { body ->
                connection.apply {
                    instanceFollowRedirects = false
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    useCaches = false
                    requestMethod = request.method
                    request.headers.forEach { (key, value) -> setRequestProperty(key, value) }
                    doOutput = true
                    // A fixed length sends Content-Length up front and streams the body without
                    // buffering it all.
                    setFixedLengthStreamingMode(body.size)
                }
                connection.outputStream.use { output ->
                    var offset = 0
                    while (offset < body.size) {
                        ensureActive(request, currentThread, deadlineAt, stopReason)
                        // For example, a 150 KiB body is written as 64, 64 and 22 KiB, with a stop
                        // check before each write.
                        val count = minOf(64 * 1024, body.size - offset)
                        output.write(body, offset, count)
                        offset += count
                    }
                }
            } ?: connection.apply {
                instanceFollowRedirects = false
                connectTimeout = 15_000
                readTimeout = 60_000
                useCaches = false
                requestMethod = request.method
                request.headers.forEach { (key, value) -> setRequestProperty(key, value) }
            }
            ensureActive(request, currentThread, deadlineAt, stopReason)
            // The status is kept so the catch block can still report a 401 after a later failure.
            val status = connection.responseCode.also { responseCode = it }
            // errorStream can be null, and the ?.use below then leaves the body empty.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val responseBody = ByteArrayOutputStream()
            stream?.use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    ensureActive(request, currentThread, deadlineAt, stopReason)
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The body is capped at 4 MiB (4,194,304 bytes), and reaching that limit
                    // throws.
                    require(responseBody.size() + count <= 4 * 1024 * 1024) { "电脑响应超过限制" }
                    responseBody.write(buffer, 0, count)
                }
            }
            // The status line has a null key and is dropped.
            val headers = connection.headerFields.mapNotNull { (key, values) -> key?.let { it to values } }.toMap()
            ensureActive(request, currentThread, deadlineAt, stopReason)
            return CaptureResponse(
                status = status,
                headers = headers,
                body = responseBody.toByteArray(),
            )
        } catch (error: Exception) {
            // A failure after a 401 status still returns a bare 401 response, so callers see an
            // auth failure rather than an exception.
            if (responseCode == 401) return CaptureResponse(401)
            // A watchdog disconnect usually surfaces as an I/O error, so it is rethrown with the
            // recorded reason as its message.
            stopReason.get()?.let {
                throw IllegalStateException(it, error)
            }
            throw error
        } finally {
            // Marking completion first makes any tick that is still running skip its check.
            completed.set(true)
            monitorTask.cancel(true)
            monitor.shutdownNow()
            connection.disconnect()
        }
    }
    // Cancellation or interruption wins over the deadline, and a reason already recorded by the
    // watchdog is returned if neither applies.
    private fun stopReasonOf(
        request: CaptureRequest,
        currentThread: Thread,
        deadlineAt: Long,
        stopReason: AtomicReference<String?>,
    ): String? = when {
        request.cancelled() || currentThread.isInterrupted -> "上传已暂停，资料保留在本机，可继续上传"
        System.nanoTime() >= deadlineAt -> "传输超时，已确认部分保留，请继续上传"
        else -> stopReason.get()
    }
    // This is the synchronous version of the watchdog check: it throws but does not record a
    // reason or disconnect.
    private fun ensureActive(
        request: CaptureRequest,
        currentThread: Thread,
        deadlineAt: Long,
        stopReason: AtomicReference<String?>,
    ) {
        stopReasonOf(request, currentThread, deadlineAt, stopReason)?.let { error ->
            throw IllegalStateException(error)
        }
    }
}
