/*
 * Talks to a computer's HTTPS capture endpoint. It signs in and keeps one session cookie per
 * storage origin in SessionStore, fetches and submits guide tasks, and uploads projects as a
 * register call, chunked file writes and a completion call. Every call goes through request, which
 * adds the headers and stored cookie, checks for cancellation and turns I/O failures into
 * IllegalStateException. It also maps 401, redirects and other non-2xx statuses to distinct
 * errors. A 401 or a malformed stored cookie clears the session, so login must run again before
 * authenticated calls succeed.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CHUNK_BYTES
import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.GuidePlan
import cn.torrotra.capture.domain.SHA256
import cn.torrotra.capture.domain.requireCaptureId
import java.io.IOException
import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CaptureApi(
    origin: String,
    private val sessions: SessionStore,
    private val transport: CaptureTransport = HttpsCaptureTransport(),
) {
    val origin = CaptureEndpoint.preferred(origin)
    /**
     * Sessions are stored under this derived key rather than under origin, so every get, put and
     * clear below must use it.
     */
    private val sessionOrigin = CaptureEndpoint.storageOrigin(this.origin)

    fun getGuide() = GuideJson.decode(String(request("GET", "/api/capture/guide").body))

    fun submitGuide(taskId: String, expectedRevision: Long, projectId: String, projectRevision: Long, checks: List<String>): GuidePlan {
        requireCaptureId(taskId); requireCaptureId(projectId)
        // Both revisions must be positive and checks must hold no duplicates; for example, [a, a]
        // fails with IllegalArgumentException before any request is sent.
        require(expectedRevision > 0 && projectRevision > 0 && checks.distinct().size == checks.size)
        val body = JSONObject().put("expectedRevision", expectedRevision).put("projectId", projectId)
            .put("projectRevision", projectRevision).put("checks", JSONArray(checks)).toString().toByteArray()
        return try { GuideJson.decode(String(request("POST", "/api/capture/guide/tasks/$taskId/submit", body).body)) }
        catch (error: Exception) {
            // Login errors are rethrown without the recovery read, which would need the same
            // missing session.
            if (error is CaptureLoginError) throw error
            // The submission may have landed even though the response was lost; re-read the guide to check.
            val guide = try { getGuide() } catch (fetchError: Exception) {
                // If the recovery read also fails, the original submit error is thrown with the
                // fetch error attached as suppressed.
                error.addSuppressed(fetchError)
                throw error
            }
            val task = guide.tasks.firstOrNull { it.id == taskId }
            val submission = task?.submission
            // Success is assumed only when the task now shows submitted or accepted for this exact
            // project and revision. Otherwise GuideSubmitError carries the fresh guide and the
            // original cause.
            if (task?.status in setOf("submitted", "accepted") &&
                submission != null &&
                submission.projectId == projectId &&
                submission.projectRevision == projectRevision
            ) return guide
            throw GuideSubmitError(guide, error)
        }
    }

    fun login(username: String, password: String) {
        require(username.isNotBlank() && password.isNotEmpty()) { "请填写电脑账号和密码" }
        // Clearing first means a failed login leaves no old session behind, and the login request
        // itself goes out without a cookie.
        sessions.clear(sessionOrigin)
        val body = JSONObject().put("username", username).put("password", password).put("remember", true).toString().toByteArray()
        val response = request("POST", "/api/auth/login", body, authenticated = false)
        val ok = JSONObject(String(response.body)).opt("authenticated") == true
        // Keeps only the name=value part of each Set-Cookie header, so 'platform_session=<43
        // chars>; Path=/; HttpOnly' becomes 'platform_session=<43 chars>'; other cookies are
        // dropped.
        val cookies = response.headers.entries.filter { it.key.equals("Set-Cookie", true) }
            .flatMap { it.value }.map { it.substringBefore(';').trim() }.filter { SESSION_COOKIE.matches(it) }
        // Exactly one matching cookie is required, so zero or several matches, even identical
        // ones, fail.
        require(ok && cookies.singleOrNull() != null) { "电脑未返回有效登录会话，请重新登录" }
        sessions.put(sessionOrigin, cookies.single())
    }

    fun logout() {
        // The server is told only when a cookie exists, and the local session is cleared even if
        // that call throws.
        try { if (sessions.get(sessionOrigin) != null) request("POST", "/api/auth/logout") } finally { sessions.clear(sessionOrigin) }
    }

    fun authenticated(): Boolean {
        // With no stored cookie this answers false without any network call.
        if (sessions.get(sessionOrigin) == null) return false
        return try {
            val ok = JSONObject(String(request("GET", "/api/auth/session").body)).opt("authenticated") == true
            // A session the server no longer accepts is dropped locally. A 401 has already been
            // cleared inside request, and other errors still propagate.
            if (!ok) sessions.clear(sessionOrigin)
            ok
        } catch (_: CaptureLoginError) { false }
    }

    @Throws(JSONException::class)
    internal fun register(project: CaptureProject, cancelled: () -> Boolean): CaptureProject {
        project.validate(true)
        val body = ProjectJson.encode(project.manifest()).toByteArray()
        // The encoded manifest is capped at 262144 bytes, and this is checked before anything is
        // sent.
        require(body.size <= 256 * 1024) { "资料清单超过256KB，请分批采集" }
        return ProjectJson.decode(String(request("POST", "/api/capture/projects", body, cancelled = cancelled).body))
    }
    @Throws(JSONException::class)
    internal fun chunk(projectId: String, fileId: String, offset: Long, bytes: ByteArray, hash: String, cancelled: () -> Boolean): Long {
        // A chunk is 1 byte to CHUNK_BYTES (2 MiB). The server's reported offset is returned.
        requireCaptureId(projectId); requireCaptureId(fileId); require(offset >= 0 && bytes.size in 1..CHUNK_BYTES && hash.matches(SHA256)) { "分块参数无效" }
        // The result is the response's offset field, not offset plus bytes.size.
        return ProjectJson.integer(JSONObject(String(request("PUT", "/api/capture/projects/$projectId/files/$fileId?offset=$offset", bytes,
            "application/octet-stream", mapOf("X-Chunk-SHA256" to hash), cancelled = cancelled).body)), "offset")
    }
    internal fun complete(projectId: String, cancelled: () -> Boolean): CaptureProject { requireCaptureId(projectId); return ProjectJson.decode(String(request("POST", "/api/capture/projects/$projectId/complete", cancelled = cancelled).body)) }

    private fun request(
        method: String, path: String, body: ByteArray? = null, type: String = "application/json",
        extra: Map<String, String> = emptyMap(), authenticated: Boolean = true, cancelled: () -> Boolean = { false },
    ): CaptureResponse {
        // Cancellation is checked before sending, after an I/O failure and after the response.
        // This way a cancelled call surfaces as the pause message rather than a network error.
        checkCancelled(cancelled)
        val headers = linkedMapOf("Accept" to "application/json", "Cache-Control" to "no-store")
        // Origin is sent only with non-GET requests.
        if (method != "GET") headers["Origin"] = origin
        if (body != null) headers["Content-Type"] = type
        if (authenticated) {
            // A stored value that no longer matches SESSION_COOKIE is discarded and treated as not
            // logged in.
            val cookie = sessions.get(sessionOrigin)?.takeIf { SESSION_COOKIE.matches(it) } ?: run {
                sessions.clear(sessionOrigin); throw CaptureLoginError("请先登录电脑接收端，资料已保存在本机")
            }; headers["Cookie"] = cookie
        }
        // Extra headers go in last, so they override any default of the same name.
        headers.putAll(extra)
        val response = try { transport.execute(CaptureRequest(method, CaptureEndpoint.apiUrl(origin, path), headers, body, cancelled)) }
        catch (error: IOException) { checkCancelled(cancelled); throw IllegalStateException("连接中断或超时，资料保留在本机，请恢复网络后继续上传", error) }
        // A 401 is handled before the cancellation check, so an expired session is reported even
        // for a cancelled call.
        if (response.status == 401) { sessions.clear(sessionOrigin); throw CaptureLoginError(errorMessage(response, "登录已失效，重新登录后可继续上传")) }
        checkCancelled(cancelled)
        // Redirects are refused rather than followed, raised as IllegalArgumentException.
        require(response.status !in 300..399) { "接收端重定向已拒绝，请填写电脑提供的准确HTTPS入口" }
        if (response.status !in 200..299) throw CaptureHttpError(response.status, errorMessage(response, "电脑接收失败（${response.status}），请检查连接后重试"))
        return response
    }

    /**
     * Uses the JSON body's error string, cut to 500 characters, when it is present and not blank.
     * A non-JSON body or a missing field gives the fallback.
     */
    private fun errorMessage(response: CaptureResponse, fallback: String) = runCatching {
        JSONObject(String(response.body)).opt("error") as? String
    }.getOrNull()?.takeIf { it.isNotBlank() }?.take(500) ?: fallback
}

/**
 * Matches the whole value: platform_session= followed by exactly 43 characters from A-Z, a-z, 0-9,
 * underscore and hyphen.
 */
internal val SESSION_COOKIE = Regex("""platform_session=[A-Za-z0-9_-]{43}""")

fun httpsOrigin(value: String): String {
    val uri = try { URI(value.trim()) } catch (cause: Exception) {
        throw IllegalArgumentException("HTTPS入口格式无效", cause) }
    val host = uri.host
    require("https".equals(uri.scheme, true) && !host.isNullOrBlank() && uri.rawUserInfo == null &&
        uri.rawPath.isNullOrEmpty() && uri.rawQuery == null && uri.rawFragment == null && (uri.port == -1 || uri.port in 1..65535)) {
        "请填写仅含HTTPS域名和端口的入口，不含账号、路径或查询参数" }
    return URI("https", null, host.lowercase(Locale.ROOT), uri.port, null, null, null).toASCIIString()
}
/**
 * Throws IllegalStateException with the pause message if the callback returns true or the current
 * thread is interrupted. isInterrupted leaves the interrupt flag set.
 */
internal fun checkCancelled(cancelled: () -> Boolean) { check(!cancelled() && !Thread.currentThread().isInterrupted) { "上传已暂停，资料保留在本机，可继续上传" } }
