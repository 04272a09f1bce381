/*
 * Stand-in for the PC receiving program ("电脑接收端"), which cannot be had here: a small HTTPS server
 * on 127.0.0.1 that does the work CaptureApi calls for (login sessions, the guide plan and its
 * submissions, project manifests, chunks and the receipt) and serves an update folder under
 * /0015/downloads/. Its state lives in memory; reset() starts it over from its plan file.
 */
package cn.torrotra.capture.host

import cn.torrotra.capture.data.GuideJson
import cn.torrotra.capture.data.ProjectJson
import cn.torrotra.capture.data.hex
import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.GuidePlan
import cn.torrotra.capture.domain.GuideSubmission
import cn.torrotra.capture.domain.GuideTask
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.util.Base64
import java.util.concurrent.Executors
import javax.net.ssl.SSLContext
import org.json.JSONObject

class CaptureServer(
    port: Int,
    val username: String,
    private val password: String,
    private val planFile: File,
    private val updates: File,
    tls: SSLContext,
) {
    /**
     * Carries the HTTP status to answer with. Any other exception becomes a 400.
     */
    private class Refused(val status: Int, message: String) : Exception(message)
    /**
     * Holds the manifest as registered and one byte buffer per file id. received becomes true only
     * in complete.
     */
    private class Held(val manifest: CaptureProject, val bytes: Map<String, ByteArrayOutputStream>, var received: Boolean = false)

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        /**
         * Four threads accept requests, but routing holds the lock, so only one request is handled
         * at a time.
         */
        executor = Executors.newFixedThreadPool(4)
        createContext("/") { exchange -> answer(exchange) }
    }
    /**
     * Holds whole "platform_session=<token>" pairs, the same form route extracts from the Cookie
     * header.
     */
    private val sessions = mutableSetOf<String>()
    private val projects = mutableMapOf<String, Held>()
    var plan: GuidePlan = GuideJson.decode(planFile.readText())
        private set

    /**
     * Reads the bound port, so when port 0 is passed, the origin gives the port the system chose.
     */
    val origin get() = "https://127.0.0.1:${server.address.port}"

    fun start() = server.start()

    @Synchronized
    fun reset() {
        // The plan is read again from its file, so its revision returns to the file's value.
        sessions.clear(); projects.clear(); plan = GuideJson.decode(planFile.readText())
    }

    /** The PC operator's review: the task is accepted, or sent back for more with feedback. */
    @Synchronized
    fun review(taskId: String, accepted: Boolean, feedback: String = "") {
        val task = plan.tasks.first { it.id == taskId }
        // Goes through update, so a review also bumps the plan revision and recomputes the current
        // task.
        update(task.copy(status = if (accepted) "accepted" else "needs-more", feedback = feedback, reviewedAt = now()))
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            synchronized(this) { route(exchange, exchange.requestBody.readBytes()) }
        } catch (refused: Refused) {
            refused.status to error(refused.message)
        } catch (failure: Exception) {
            400 to error(failure.message)
        }
        exchange.responseHeaders.set("Content-Type", if (exchange.requestURI.path.endsWith(".apk")) "application/octet-stream" else "application/json")
        // An empty body is sent as length -1, which HttpExchange treats as no response body.
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange, body: ByteArray): Pair<Int, ByteArray> {
        val path = exchange.requestURI.path
        val request = "${exchange.requestMethod} $path"
        // Picks the platform_session pair out of a possibly multi-cookie header. It counts as live
        // only if that exact pair was issued and not logged out since.
        val cookie = exchange.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("platform_session=") }
        val live = cookie != null && cookie in sessions
        // Downloads need no session, and only the last path segment names the file inside the
        // updates folder.
        if (exchange.requestMethod == "GET" && path.startsWith("/0015/downloads/")) {
            val file = File(updates, path.substringAfterLast('/'))
            if (!file.isFile) throw Refused(404, "没有此文件")
            return 200 to file.readBytes()
        }
        when (request) {
            "POST /api/auth/login" -> {
                val json = JSONObject(String(body))
                if (json.optString("username") != username || json.optString("password") != password) throw Refused(401, "电脑账号或密码错误")
                // 32 random bytes in unpadded base64url give a 43-character token.
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
                sessions += "platform_session=$token"
                exchange.responseHeaders.add("Set-Cookie", "platform_session=$token; Path=/; Secure; HttpOnly")
                return ok(JSONObject().put("authenticated", true))
            }
            "GET /api/auth/session" -> return ok(JSONObject().put("authenticated", live))
            "POST /api/auth/logout" -> { sessions.remove(cookie); return ok(JSONObject().put("authenticated", false)) }
        }
        // Unknown paths outside /api/capture/ answer 404 before any session check. Capture paths
        // need a live session.
        if (!path.startsWith("/api/capture/")) throw Refused(404, "接口不存在")
        if (!live) throw Refused(401, "请先登录电脑接收端")
        // For example, "/api/capture/projects/P/files/F" splits into projects, P, files, F.
        val parts = path.removePrefix("/api/capture/").split('/')
        val method = exchange.requestMethod
        return when {
            method == "GET" && parts == listOf("guide") -> 200 to GuideJson.encode(plan).toByteArray()
            method == "POST" && parts.size == 4 && parts[0] == "guide" && parts[1] == "tasks" && parts[3] == "submit" ->
                submit(parts[2], JSONObject(String(body)))
            method == "POST" && parts == listOf("projects") -> register(String(body))
            method == "PUT" && parts.size == 4 && parts[0] == "projects" && parts[2] == "files" ->
                chunk(held(parts[1]), parts[3], exchange.requestURI.query, exchange.requestHeaders.getFirst("X-Chunk-SHA256"), body)
            method == "POST" && parts.size == 3 && parts[0] == "projects" && parts[2] == "complete" -> complete(held(parts[1]))
            else -> throw Refused(404, "接口不存在")
        }
    }

    private fun submit(taskId: String, json: JSONObject): Pair<Int, ByteArray> {
        val task = plan.tasks.firstOrNull { it.id == taskId } ?: throw Refused(404, "引导任务不存在")
        // The checks run in order: task exists (404), plan revision matches, task is pending or
        // needs-more, project fully received at the named revision, all checks confirmed.
        if (json.getLong("expectedRevision") != plan.revision) throw Refused(409, "引导计划已更新，请刷新")
        if (task.status !in setOf("pending", "needs-more")) throw Refused(409, "此任务当前不能提交")
        val projectId = json.getString("projectId")
        val revision = json.getLong("projectRevision")
        val held = projects[projectId]
        // A project that was registered but not completed, or completed at another revision, fails
        // here.
        if (held == null || !held.received || held.manifest.revision != revision) throw Refused(409, "电脑尚未完整接收此版本的采集")
        val checks = json.getJSONArray("checks").let { array -> List(array.length()) { array.getString(it) } }
        if (!checks.containsAll(task.checks.map { it.id })) throw Refused(409, "自检未全部确认")
        // update bumps the plan revision, so a client still holding the old revision gets a 409 on
        // its next submit.
        update(task.copy(status = "submitted", submission = GuideSubmission(projectId, revision, checks, now())))
        return 200 to GuideJson.encode(plan).toByteArray()
    }

    private fun register(text: String): Pair<Int, ByteArray> {
        // Upload validation applies, and the manifest must carry no receipt state.
        val manifest = ProjectJson.decode(text).also { it.validate(true) }
        if (manifest != manifest.manifest()) throw Refused(400, "资料清单不能带接收状态")
        val prior = projects[manifest.id]
        // An equal or higher revision replaces the held entry, which also resets received to
        // false.
        if (prior != null && manifest.revision < prior.manifest.revision) throw Refused(409, "电脑已有更新版本")
        // A buffer is kept only for a file with the same id and size. Any changed file starts over
        // from an empty buffer.
        val bytes = manifest.files.associate { file ->
            val kept = prior?.manifest?.files?.firstOrNull { it.id == file.id && it.size == file.size }
            file.id to (kept?.let { prior.bytes[it.id] } ?: ByteArrayOutputStream())
        }
        projects[manifest.id] = Held(manifest, bytes)
        // The reply's offsets are the bytes already held. After 2 MiB of a 5 MiB file, registering
        // again returns offset 2 MiB, and the client resumes from there.
        return 200 to ProjectJson.encode(manifest.copy(status = "uploading", updatedAt = now(),
            files = manifest.files.map { it.copy(offset = bytes.getValue(it.id).size().toLong()) })).toByteArray()
    }

    private fun chunk(held: Held, fileId: String, query: String?, hash: String?, body: ByteArray): Pair<Int, ByteArray> {
        val file = held.manifest.files.firstOrNull { it.id == fileId } ?: throw Refused(404, "电脑没有此文件")
        val buffer = held.bytes.getValue(fileId)
        // The query must be exactly offset=N, with N equal to the bytes held. A missing or other
        // query also gets this 409, which reports the count held.
        if (query?.removePrefix("offset=")?.toLongOrNull() != buffer.size().toLong()) throw Refused(409, "分块位置不符，电脑已收到${buffer.size()}字节")
        if (hash != sha256(body)) throw Refused(400, "分块校验不符")
        // Bytes are appended only after offset, hash and length all pass, so a refused chunk
        // leaves the buffer unchanged.
        if (buffer.size() + body.size > file.size) throw Refused(400, "分块超出文件长度")
        buffer.write(body)
        return ok(JSONObject().put("offset", buffer.size()))
    }

    private fun complete(held: Held): Pair<Int, ByteArray> {
        // Every file's buffer must have reached its declared size.
        if (held.manifest.files.any { held.bytes.getValue(it.id).size().toLong() != it.size }) throw Refused(409, "原件尚未全部收到")
        held.received = true
        val time = now()
        // The receipt's hashes are computed from the bytes actually received, and every offset
        // equals the file's size.
        return 200 to ProjectJson.encode(held.manifest.copy(status = "received", receivedAt = time, updatedAt = time,
            files = held.manifest.files.map { it.copy(offset = it.size, sha256 = sha256(held.bytes.getValue(it.id).toByteArray())) })).toByteArray()
    }

    private fun held(projectId: String) = projects[projectId] ?: throw Refused(404, "电脑没有此采集")

    private fun update(task: GuideTask) {
        val tasks = plan.tasks.map { if (it.id == task.id) task else it }
        // The current task becomes the first one not accepted, or null once all are accepted.
        plan = plan.copy(revision = plan.revision + 1, updatedAt = now(), tasks = tasks,
            currentTaskId = tasks.firstOrNull { it.status != "accepted" }?.id)
    }

    private fun ok(json: JSONObject) = 200 to json.toString().toByteArray()
    private fun error(message: String?) = JSONObject().put("error", message ?: "请求无效").toString().toByteArray()
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).hex()
    /**
     * An instant in UTC, always with three fractional-second digits and a trailing Z.
     */
    private fun now() = DateTimeFormatterBuilder().appendInstant(3).toFormatter().format(Instant.now())
}
