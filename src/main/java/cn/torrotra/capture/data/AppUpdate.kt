/*
 * Hashes a file into a lowercase hex SHA-256 string using 64 KiB reads. Separately checks that a
 * downloaded update APK matches the installed app and the announced release before it may replace
 * that app.
 */
package cn.torrotra.capture.data

import java.io.File
import java.security.MessageDigest

internal fun digest(file: File): String = file.inputStream().use {
    val sha = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(1 shl 16)
    while (true) {
        val read = it.read(buffer); if (read < 0) break
        sha.update(buffer, 0, read)
    }
    sha.digest().joinToString("") { "%02x".format(it) }
}

internal fun validateUpdateApk(
    release: UpdateRelease,
    installed: UpdateApkIdentity,
    candidate: UpdateApkIdentity,
) {
    val packageName = "cn.torrotra.capture"
    require(
        candidate.applicationId == packageName &&
            candidate.applicationId == installed.applicationId,
    ) { "更新包应用身份不符" }
    require(
        candidate.versionCode == release.versionCode &&
            candidate.versionCode > installed.versionCode,
    ) { "更新包版本不符" }
    // The signer sets must be non-empty and equal, so an unsigned candidate fails even when the
    // installed app also reports no signers.
    require(
        candidate.signers.isNotEmpty() &&
            candidate.signers == installed.signers,
    ) { "更新包签名不符，不能覆盖本机应用" }
}
