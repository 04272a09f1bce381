/*
 * Keeps one guide cache per origin as a JSON file under a root directory. The file name is a hash
 * of the origin. Every read and write of a given file synchronizes on one process-wide lock for
 * its canonical path. savePlan and saveBinding call load while already holding that lock, which is
 * allowed because synchronized is reentrant. All writes go through persist, which checks that the
 * text decodes, caps it at 4 MiB and then swaps it in atomically. isBoundAnywhere instead scans
 * every cache under root for a binding to a project.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.GuideBinding
import cn.torrotra.capture.domain.GuideCache
import cn.torrotra.capture.domain.GuidePlan
import cn.torrotra.capture.domain.requireCaptureId
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class GuidedCaptureRepository(root: File, origin: String) {
    private val root = root.absoluteFile
    /**
     * The SHA-256 digest of the storage origin gives each origin a fixed-length file name.
     */
    internal val cacheFile = File(root, "${MessageDigest.getInstance("SHA-256").digest(CaptureEndpoint.storageOrigin(origin).toByteArray(Charsets.UTF_8)).hex()}.json")
    /**
     * Keying by canonical path lets repositories for the same file share one lock. Entries are
     * never removed from the map.
     */
    private val lock = locks.computeIfAbsent(cacheFile.canonicalPath) { Any() }
    companion object { private val locks = ConcurrentHashMap<String, Any>() }

    fun isBoundAnywhere(projectId: String): Boolean {
        requireCaptureId(projectId)
        if (!root.exists()) return false
        // If root exists but is a plain file or a symlink, the call is refused rather than treated
        // as empty.
        if (!root.isDirectory || Files.isSymbolicLink(root.toPath())) throw IllegalArgumentException("引导缓存目录不可用，暂不能自主编辑")
        // An empty directory gives false. A single corrupt or oversized cache makes the whole
        // check throw, and an unlistable directory throws IllegalStateException.
        return root.listFiles()?.filter { it.name.endsWith(".json") }?.map { file ->
            val fileLock = locks.computeIfAbsent(file.canonicalPath) { Any() }
            // This takes the same lock a repository for that file holds, so a scan does not
            // interleave with its writes in this process.
            synchronized(fileLock) { try {
                require(file.isFile && !Files.isSymbolicLink(file.toPath()) && file.length() <= 4_194_304L)
                GuideJson.decodeCache(file.readText(Charsets.UTF_8))
            } catch (e: Exception) { throw IllegalArgumentException("引导缓存损坏，暂不能自主编辑；原件仍可查看", e) } }
        }?.any { cache -> cache.bindings.values.any { binding -> binding.projectId == projectId } } ?: throw IllegalStateException("引导缓存目录无法读取，暂不能自主编辑")
    }

    fun load(): GuideCache? = synchronized(lock) {
        // A missing file means no plan has been downloaded yet, and saveBinding rejects that case.
        if (!cacheFile.exists()) return@synchronized null
        try {
            require(!Files.isSymbolicLink(cacheFile.toPath()) && cacheFile.isFile && cacheFile.length() <= 4_194_304L)
            GuideJson.decodeCache(cacheFile.readText(Charsets.UTF_8))
        } catch (e: Exception) {
            throw IllegalArgumentException("本机引导缓存损坏，原件与旧资料仍保留；请恢复索引后继续", e)
        }
    }

    fun savePlan(plan: GuidePlan) = synchronized(lock) {
        val existing = load()
        // Only a strictly older revision is rejected, so resending the same revision is accepted.
        if (existing != null && plan.revision < existing.plan.revision) throw IllegalArgumentException("电脑返回过期引导计划，请刷新")
        val previous = existing?.bindings.orEmpty()
        // Bindings for every prior task id are kept, even when the new plan no longer contains
        // that task.
        persist(GuideCache(plan, previous.mapValues { (taskId, binding) ->
            val incoming = plan.tasks.firstOrNull { it.id == taskId }
            // For example, a task that was already needs-more with an unchanged reviewedAt keeps
            // its sets, but a new reviewedAt clears them.
            val priorTask = existing?.plan?.tasks?.firstOrNull { it.id == taskId }
            // A task newly sent back for more captures starts its binding's two sets over
            if (incoming?.status == "needs-more" && (incoming.reviewedAt != priorTask?.reviewedAt || priorTask?.status != "needs-more")) {
                binding.copy(confirmed = emptySet(), checks = emptySet())
            } else binding
        }))
    }

    fun saveBinding(binding: GuideBinding) = synchronized(lock) {
        val cache = load() ?: throw IllegalStateException("请先连接电脑下载引导任务")
        val prior = cache.bindings[binding.taskId]
        // Rebinding a task to the same project replaces it. A different project is refused.
        if (prior != null && prior.projectId != binding.projectId) throw IllegalArgumentException("任务已关联本机原件，不能替换")
        persist(cache.copy(bindings = cache.bindings + (binding.taskId to binding)))
    }

    private fun persist(cache: GuideCache) {
        val text = GuideJson.encodeCache(cache)
        // Decoding the encoded text again keeps unreadable text off the disk.
        GuideJson.decodeCache(text)
        val bytes = text.toByteArray(Charsets.UTF_8).also { if (it.size > 4_194_304) throw IllegalArgumentException("引导缓存过大") }
        val parent = checkNotNull(cacheFile.absoluteFile.parentFile)
        if (!parent.isDirectory && !parent.mkdirs()) throw IllegalStateException("无法保存引导缓存")
        // The temporary file sits in the target's directory, so the atomic move stays within one
        // filesystem.
        val temporary = File(parent, ".guide-${UUID.randomUUID()}.tmp")
        try {
            // Syncing before the move makes the new content durable before it replaces the old
            // file.
            FileOutputStream(temporary).use { it.write(bytes); it.fd.sync() }
            Files.move(temporary.toPath(), cacheFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { temporary.delete() }
    }
}
