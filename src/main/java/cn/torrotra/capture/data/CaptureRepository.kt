package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CaptureProject

/**
 * Masking with 0xff keeps negative bytes at two digits: -1 gives "ff", not "ffffffff".
 */
fun ByteArray.hex(): String =
    joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }

/**
 * The receipt counts only when it is "received", has receivedAt, and matches the local manifest,
 * with every file fully transferred.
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
        val offset = file.offset
        // offset equal to size means the whole file arrived; a missing local hash also fails.
        if (offset != file.size || localHash == null || file.sha256 != localHash) {
            throw IllegalArgumentException("电脑尚未确认完整原件或原件校验不符")
        }
    }
}
