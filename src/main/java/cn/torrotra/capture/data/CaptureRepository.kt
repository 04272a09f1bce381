/*
 * Keeps each capture in its own directory under a root: metadata.json holds the project and an
 * optional receipt, and each imported media file is stored as <id>.bin. Listing, loading and
 * writing run under one lock shared per canonical root. Writes go to a synced temporary file that
 * is atomically moved into place. save enforces increasing revisions, importMedia copies and
 * hashes a file before saving a revision that lists it, and saveReceipt keeps a receipt only after
 * validateReceipt matches it against the project.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.MEDIA_TYPES
import cn.torrotra.capture.domain.MediaFile
import cn.torrotra.capture.domain.requireCaptureId
import cn.torrotra.capture.domain.requireMediaName
import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CaptureRepository(root: File, private val limits: CaptureLimits = CaptureLimits()) {
    private val root = root.absoluteFile
    // One lock per canonical root, shared by every repository on the same directory.
    private val lock = locks.computeIfAbsent(this.root.canonicalPath) { Any() }

    /**
     * Each list() call replaces this value whole; it is volatile so other threads see the latest
     * list without taking the lock.
     */
    @Volatile
    var recoveryWarnings: List<String> = emptyList()
        private set

    fun list(): List<LocalCapture> = synchronized(lock) {
        val warnings = mutableListOf<String>()
        val captures = ensureRoot().listFiles()
            ?.filter { it.isDirectory && runCatching { requireCaptureId(it.name) }.isSuccess }
            ?.mapNotNull { directory ->
                try {
                    load(directory.name)
                } catch (error: Exception) {
                    // A capture that fails to load becomes a warning instead of failing the whole
                    // listing.
                    warnings += "采集 ${directory.name} 的索引不完整或损坏，原件仍保留在本机，需恢复索引后查看。"
                    null
                }
            }
            ?.sortedByDescending { it.project.createdAt }
            ?: throw IllegalStateException("本地资料目录暂不可读，原件仍保留，请稍后重试")
        recoveryWarnings = warnings.toList()
        captures
    }

    fun load(id: String): LocalCapture = synchronized(lock) {
        val file = safeFile(File(directory(id), "metadata.json"))
        if (file.length() > 4L * 1024L * 1024L) throw IllegalArgumentException("本地资料索引过大")
        try {
            val root = JSONObject(file.readText(Charsets.UTF_8))
            val project = ProjectJson.decode(root.getJSONObject("project").toString())
            // The stored id must match the directory name, so a renamed or copied directory is not
            // loaded under another id.
            if (project.id != id) throw IllegalArgumentException("资料编号不匹配")
            val receipt = if (root.isNull("receipt")) null else ProjectJson.decode(root.getJSONObject("receipt").toString())
            // A stored receipt is checked again against the project on every load, using the
            // project's own sha256 values.
            LocalCapture(project, receipt).also { if (receipt != null) validateReceipt(project, receipt) }
        } catch (error: Exception) {
            throw IllegalArgumentException("本地资料索引损坏，原文件仍保留", error)
        }
    }

    fun save(project: CaptureProject): LocalCapture = synchronized(lock) {
        project.validate()
        // These fields appear only on receipts, and validateReceipt requires status and
        // receivedAt, so a local edit cannot pose as received.
        if (project.status != null || project.receivedAt != null || project.updatedAt != null) throw IllegalArgumentException("本地编辑不能声明电脑已接收")
        val root = ensureRoot()
        val directory = File(root, project.id)
        if (!directory.exists()) {
            // A new capture has no directory to hold .bin files yet, so media is added later
            // through importMedia.
            if (project.files.isNotEmpty()) throw IllegalArgumentException("新建采集请先保存信息，再导入原文件")
            val temporary = File(root, ".project-${project.id}-${UUID.randomUUID()}.tmp")
            if (!temporary.mkdir()) throw IllegalStateException("无法建立采集临时目录")
            return try {
                val capture = LocalCapture(project, null)
                persist(temporary, capture)
                // Metadata is written inside the temporary directory first, so the capture
                // directory appears complete or not at all.
                Files.move(temporary.toPath(), directory.toPath(), StandardCopyOption.ATOMIC_MOVE)
                capture
            } catch (error: Exception) {
                throw IllegalStateException("新建采集保存失败，原有资料未修改", error)
            } finally { File(temporary, "metadata.json").delete(); temporary.delete() }
        }
        val existingDirectory = directory(project.id)
        val existing = if (File(existingDirectory, "metadata.json").exists()) load(project.id) else null
        // Revision rule, for example with stored revision 3: saving 2 fails, an identical 3
        // returns the stored capture with its receipt, and 4 is written.
        if (existing != null && project.revision < existing.project.revision) {
            throw IllegalArgumentException("本机已有更新版本，请重新打开采集")
        }
        if (existing != null && project.revision == existing.project.revision) {
            if (project != existing.project) throw IllegalArgumentException("同一修订版本不能覆盖不同内容，请先提高revision")
            return existing
        }
        project.files.forEach { item ->
            if (safeFile(File(existingDirectory, "${item.id}.bin")).length() != item.size) throw IllegalArgumentException("原文件“${item.name}”缺失或长度不符")
            val previous = existing?.project?.files?.firstOrNull { it.id == item.id }
            // Only role and note may differ from the stored entry with the same id.
            if (previous != null && item.copy(role = previous.role, note = previous.note) != previous) throw IllegalArgumentException("原件信息不能直接替换，请重新导入")
        }
        // A new revision is stored without a receipt, so any receipt for an earlier revision is
        // discarded.
        LocalCapture(project, null).also { persist(existingDirectory, it) }
    }

    /**
     * The nested load and save calls re-enter the same monitor, which is reentrant, and use closes
     * the stream on every path.
     */
    fun importMedia(projectId: String, name: String, mime: String, role: String, input: InputStream, lastModified: Long): LocalCapture = synchronized(lock) {
        input.use { stream ->
        val current = load(projectId)
        requireMediaName(name)
        if (mime !in MEDIA_TYPES || role !in listOf("overview", "detail", "marker")) throw IllegalArgumentException("影像格式或用途无效")
        // Timestamps must stay within the exactly representable integer range of a double.
        if (lastModified !in 0L until (1L shl 53)) throw IllegalArgumentException("原文件时间无效")
        if (current.project.files.size >= limits.maxFiles) throw IllegalArgumentException("文件数量达到上限，请新建采集")
        // Remaining project budget: with a limit of 1000 and 900 bytes stored, 100 is left, so a
        // 101-byte stream fails on the read that crosses it.
        val projectLimit = limits.maxProjectBytes - current.project.files.sumOf { it.size }
        if (projectLimit <= 0L) throw IllegalArgumentException("本次采集已达到2GB上限，请新建采集")
        val id = UUID.randomUUID().toString()
        val directory = directory(projectId)
        val temporary = File(directory, ".$id.tmp")
        val finalFile = File(directory, "$id.bin")
        var moved = false
        var size = 0L
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            temporary.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    size += read
                    if (size > limits.maxFileBytes || size > projectLimit) throw IllegalArgumentException("文件超过512MB或采集合计超过2GB，请分段采集")
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                }
                if (size <= 0L) throw IllegalArgumentException("原文件为空，请重新采集")
                output.fd.sync()
            }
            Files.move(temporary.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
            moved = true
            val hashed = digest.digest().hex()
            val file = MediaFile(id, name, mime, size, lastModified, role, sha256 = hashed)
            // save checks the new .bin length again and writes metadata with the revision one
            // higher, so the file is listed only if that succeeds.
            return save(current.project.copy(revision = current.project.revision + 1, files = current.project.files + file))
        } catch (error: Exception) {
            // A failed save leaves no index entry, so the moved .bin is removed to avoid an
            // unreferenced file.
            if (moved) finalFile.delete()
            if (error is IllegalArgumentException) throw error
            throw IllegalStateException("原件保存失败，原有资料未修改", error)
        } finally { temporary.delete() }
        }
    }

    fun mediaFile(projectId: String, fileId: String): File = synchronized(lock) {
        requireCaptureId(fileId)
        val project = load(projectId)
        if (project.project.files.none { it.id == fileId }) throw IllegalArgumentException("原文件不属于本次采集")
        safeFile(File(directory(projectId), "$fileId.bin"))
    }

    fun saveReceipt(projectId: String, receipt: CaptureProject): LocalCapture = synchronized(lock) {
        val current = load(projectId)
        validateReceipt(current.project, receipt)
        LocalCapture(current.project, receipt).also { persist(directory(projectId), it) }
    }

    /**
     * A symlinked root is refused, and the canonical path returned lets directory() compare
     * parents exactly.
     */
    private fun ensureRoot(): File {
        if (Files.isSymbolicLink(root.toPath())) throw IllegalArgumentException("本地资料目录不可用")
        if (!root.isDirectory && !root.mkdirs()) throw IllegalStateException("无法创建本地资料目录")
        return root.canonicalFile
    }

    private fun directory(id: String, create: Boolean = false): File {
        requireCaptureId(id)
        val root = ensureRoot()
        val directory = File(root, id)
        // Rejects links and any id that does not resolve to a direct child of the canonical root.
        if (Files.isSymbolicLink(directory.toPath()) || directory.canonicalFile.parentFile != root) throw IllegalArgumentException("资料目录无效")
        if (create && !directory.isDirectory && !directory.mkdir()) throw IllegalStateException("无法创建采集目录")
        if (!directory.isDirectory) throw IllegalArgumentException("本地采集不存在")
        return directory
    }

    private fun safeFile(file: File): File {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file.toPath())) {
            throw IllegalArgumentException("原文件或资料索引不存在")
        }
        return file
    }

    private fun persist(directory: File, local: LocalCapture) {
        val root = JSONObject().put("project", ProjectJson.toJson(local.project)).put("receipt", local.receipt?.let(ProjectJson::toJson) ?: JSONObject.NULL)
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        if (bytes.size > 4 * 1024 * 1024) throw IllegalArgumentException("本地资料索引过大")
        val temporary = File(directory, ".metadata-${UUID.randomUUID()}.tmp")
        try {
            temporary.outputStream().use { it.write(bytes); it.fd.sync() }
            // The atomic replace leaves either the old or the new metadata.json; if it fails, the
            // finally removes the temporary file.
            Files.move(temporary.toPath(), File(directory, "metadata.json").toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (error: Exception) {
            throw IllegalStateException("本地资料保存失败，之前版本仍保留", error)
        } finally { temporary.delete() }
    }

    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
    }
}

/**
 * Lowercase hex with two digits per byte; masking with 0xff renders byte -1 as ff rather than as a
 * negative number.
 */
fun ByteArray.hex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

/**
 * Accepts a receipt only if it is marked received, has receivedAt, lists the same manifest as the
 * project, and confirms every file it lists in full.
 */
fun validateReceipt(
    project: CaptureProject,
    receipt: CaptureProject,
    hashes: Map<String, String>? = null
) {
    receipt.validate(true)
    if (
        receipt.status != "received" ||
        receipt.receivedAt == null ||
        receipt.manifest() != project.manifest()
    ) {
        throw IllegalArgumentException("电脑回执与当前采集版本不符，请继续上传核对")
    }
    receipt.files.forEach { file ->
        val localHash = hashes?.get(file.id) ?: project.files.firstOrNull { it.id == file.id }?.sha256
        // A file counts as confirmed only when offset has reached size and the hashes match; for
        // example, offset 600 of size 1000 fails.
        if (file.offset != file.size || localHash == null || file.sha256 != localHash) {
            throw IllegalArgumentException("电脑尚未确认完整原件或原件校验不符")
        }
    }
}
