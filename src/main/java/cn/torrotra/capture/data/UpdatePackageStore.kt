/*
 * Keeps update packages in one directory under the release's apk name. receive streams the body
 * into a uniquely named temporary .part file and checks its size and digest against the release.
 * Only after both checks pass does it move the file over the target. The finally block deletes the
 * temporary file on every path; after a successful move there is nothing left to delete. verified
 * lets callers reuse a complete file that is already stored.
 */
package cn.torrotra.capture.data

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class UpdatePackageStore(private val directory: File) {
    private fun target(release: UpdateRelease): File = File(directory, release.apk)

    /**
     * Returns null unless the file exists with the exact byte count and matching digest; the cheap
     * length check runs first.
     */
    fun verified(release: UpdateRelease): File? = target(release).takeIf { file ->
        file.isFile && file.length() == release.bytes &&
            digest(file) == release.sha256
    }

    fun receive(
        release: UpdateRelease,
        input: InputStream,
        cancelled: () -> Boolean,
        progress: (Long) -> Unit,
    ): File {
        if (!directory.isDirectory && !directory.mkdirs()) {
            error("无法建立更新目录")
        }
        // A unique temporary name means a partial download never sits under the target name.
        val part = File.createTempFile("download-", ".part", directory)
        try {
            var total = 0L
            FileOutputStream(part).use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    // Cancellation is checked between reads; a read that is already blocked is
                    // unblocked by UpdateHttp's watchdog disconnecting.
                    if (cancelled() || Thread.currentThread().isInterrupted) {
                        throw InterruptedIOException("更新下载已取消")
                    }
                    val count = input.read(buffer)
                    if (count < 0) break
                    total += count
                    // For example, with bytes = 1000 a first read of 1024 bytes throws here before
                    // anything is written.
                    if (total > release.bytes) {
                        throw IllegalArgumentException("更新包大小不符，请重新检查更新")
                    }
                    output.write(buffer, 0, count)
                    progress(total)
                }
                // The data is synced to storage before the rename, so the moved file has its
                // contents on disk.
                output.fd.sync()
            }
            // A body that ends early passes the loop and is caught here.
            if (total != release.bytes || digest(part) != release.sha256) {
                throw IllegalArgumentException("更新包不完整或校验失败，请重新下载")
            }
            if (cancelled() || Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("更新下载已取消")
            }
            // ATOMIC_MOVE leaves either the old target or the complete new file; if the filesystem
            // cannot move atomically, Files.move throws instead.
            return target(release).also { destination ->
                Files.move(
                    part.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
                )
            }
        } finally {
            part.delete()
        }
    }
}
