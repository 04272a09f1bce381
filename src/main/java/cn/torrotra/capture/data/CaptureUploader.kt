/*
 * Uploads one capture project and returns the server's receipt. It first checks each stored media
 * file's length and SHA-256 against the project record. It then registers the project and resumes
 * every file from the offset the server reports, sending hashed chunks. It checks each
 * acknowledged offset, then completes the upload and saves the validated receipt. The cancelled
 * callback is polled between steps. Progress reports the sum of confirmed offsets against the
 * total size.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CHUNK_BYTES
import cn.torrotra.capture.domain.CaptureProject
import java.io.RandomAccessFile
import java.security.MessageDigest

class CaptureUploader(
    private val api: CaptureApi,
    private val repo: CaptureRepository,
) {
    fun upload(
        project: CaptureProject,
        cancelled: () -> Boolean,
        progress: (Long, Long) -> Unit,
    ): CaptureProject {
        checkCancelled(cancelled)
        project.validate(true)
        // The passed project must match the stored copy, so edits made after opening cannot be
        // uploaded from a stale object.
        require(repo.load(project.id).project == project) {
            "采集已有更新，请重新打开后上传"
        }
        // Hashes are keyed by file id and kept for validateReceipt at the end.
        val hashes = LinkedHashMap<String, String>(project.files.size.coerceAtLeast(16))
        for (file in project.files) {
            checkCancelled(cancelled)
            val media = repo.mediaFile(project.id, file.id)
            require(media.length() == file.size) { "原文件“${file.name}”长度不符，请重新采集" }
            val digest = MessageDigest.getInstance("SHA-256")
            media.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                // Reads in 64 KiB blocks and polls cancellation per block, so large files can be
                // stopped mid-hash.
                while (true) {
                    checkCancelled(cancelled)
                    val n = input.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                }
            }
            val hash = digest.digest().hex()
            require(file.sha256 == hash) { "原文件“${file.name}”校验失败，资料已保留，请重新采集" }
            hashes[file.id] = hash
        }
        val registered = api.register(project, cancelled)
        require(registered.manifest() == project.manifest()) { "电脑返回的采集内容或修订版本不符" }
        val offsets = LinkedHashMap<String, Long>(project.files.size.coerceAtLeast(16))
        for (file in project.files) {
            // singleOrNull yields null for a missing or duplicated id, so both fail the check
            // below.
            val offset = registered.files.singleOrNull { it.id == file.id }?.offset
            // The range includes file.size, meaning the server already holds the whole file.
            require(offset != null && offset in 0..file.size) {
                "电脑返回的上传进度无效，请重试"
            }
            offsets[file.id] = offset
        }
        // Sums current offsets, so bytes from earlier sessions count: sizes 10 and 6 with offsets
        // 4 and 6 report progress(10, 16).
        fun uploaded() = offsets.values.sum()
        val total = project.files.sumOf { it.size }
        progress(uploaded(), total)
        for (file in project.files) {
            checkCancelled(cancelled)
            var offset = offsets.getValue(file.id)
            if (offset == file.size) continue
            RandomAccessFile(repo.mediaFile(project.id, file.id), "r").use { source ->
                source.seek(offset)
                while (offset < file.size) {
                    checkCancelled(cancelled)
                    // Chunks of at most 2 MiB
                    val bytes = minOf(CHUNK_BYTES.toLong(), file.size - offset).toInt()
                    val data = ByteArray(bytes)
                    source.readFully(data)
                    val chunkHash = MessageDigest.getInstance("SHA-256").digest(data).hex()
                    offset = api.chunk(project.id, file.id, offset, data, chunkHash, cancelled)
                    // offsets still holds the previous position here because it is updated only on
                    // the next line; the server must advance by exactly the bytes sent.
                    require(offset == offsets.getValue(file.id) + bytes) { "电脑确认的分块长度不符，请继续上传核对进度" }
                    offsets[file.id] = offset
                    progress(uploaded(), total)
                }
            }
        }
        checkCancelled(cancelled)
        val completed = api.complete(project.id, cancelled)
        // The receipt is checked against the locally computed hashes before anything is persisted.
        validateReceipt(project, completed, hashes)
        checkCancelled(cancelled)
        repo.saveReceipt(project.id, completed)
        return completed
    }
}
