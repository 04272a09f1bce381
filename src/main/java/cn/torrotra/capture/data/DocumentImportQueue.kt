/*
 * Persists at most one pending document import as a JSON string through the injected read and
 * write callbacks. Every operation holds one lock, and load and save both run validate. The queue
 * is consumed front-first: next hands out the record unless busy or paused, and advance drops the
 * head URI. pause, resume and cancel rewrite or clear that record.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.requireCaptureId
import org.json.JSONArray
import org.json.JSONObject

class DocumentImportQueue(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
) {
    /**
     * The lock lives in the companion, so every instance in the process shares it.
     */
    companion object { private val lock = Any() }
    fun load(): PendingDocumentImport? = synchronized(lock) {
        val raw = read() ?: return null
        try {
            val value = JSONObject(raw)
            PendingDocumentImport(
                value.getString("projectId"),
                value.getString("role"),
                value.getBoolean("guided"),
                value.getJSONArray("uris").let { array -> List(array.length()) { index -> array.getString(index) } },
                value.getBoolean("paused"),
            ).also(::validate)
        } catch (error: Exception) {
            throw IllegalArgumentException("待导入文件记录损坏，原件未删除，请恢复记录后继续", error)
        }
    }

    fun save(pending: PendingDocumentImport) = synchronized(lock) {
        validate(pending)
        write(
            JSONObject()
                .put("projectId", pending.projectId)
                .put("role", pending.role)
                .put("guided", pending.guided)
                .put("uris", JSONArray(pending.uris))
                .put("paused", pending.paused)
                .toString(),
        )
    }

    fun next(busy: Boolean): PendingDocumentImport? = synchronized(lock) {
        if (busy) null else load()?.takeUnless { it.paused }
    }

    fun advance(uri: String) = synchronized(lock) {
        // Fails if no record exists; the URI must match the current head.
        val current = checkNotNull(load())
        require(current.uris.first() == uri) { "待导入文件顺序已改变" }
        // The last URI clears the record instead of saving an empty list, which validate would
        // reject.
        if (current.uris.size == 1) write(null) else save(current.copy(uris = current.uris.drop(1)))
    }

    /**
     * Does nothing when no record is stored.
     */
    fun pause() = synchronized(lock) { load()?.let { save(it.copy(paused = true)) } }
    fun resume() = synchronized(lock) { load()?.let { save(it.copy(paused = false)) } }

    fun cancel(busy: Boolean): List<String> = synchronized(lock) {
        check(!busy) { "原文件正在导入，请等待保存结束后再取消待导入记录" }
        // Returns the URIs that were queued, or an empty list when there were none.
        val uris = load()?.uris.orEmpty()
        write(null)
        uris
    }

    private fun validate(pending: PendingDocumentImport) {
        requireCaptureId(pending.projectId)
        require(pending.role in setOf("overview", "detail", "marker"))
        // Requires one to 120 distinct URIs.
        require(pending.uris.size in 1..120 && pending.uris.distinct().size == pending.uris.size)
        require(pending.uris.all { it.startsWith("content://") && it.length <= 8192 }) { "待导入文件地址无效" }
    }
}
