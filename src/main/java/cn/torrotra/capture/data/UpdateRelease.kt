/*
 * Turns the raw update metadata JSON into a validated, immutable release description. decode
 * checks the raw size, the feed URL's shape, the schema and applicationId, and then each field's
 * type and range. It builds the download URL by resolving the apk name against the feed. Any
 * violated rule throws IllegalArgumentException. isAvailable then decides whether the release
 * applies to the installed app and device.
 */
package cn.torrotra.capture.data

import java.net.URI
import org.json.JSONObject

class UpdateRelease private constructor(
    val versionCode: Long, val versionName: String, val minSdk: Int,
    val apk: String, val bytes: Long, val sha256: String,
    val notes: String, val url: String, val raw: String,
) {
    /**
     * The versionCode must be strictly greater, so an equal versionCode reports no update.
     */
    fun isAvailable(installedVersionCode: Long, deviceSdk: Int): Boolean =
        versionCode > installedVersionCode && deviceSdk >= minSdk

    companion object {
        private const val MAX_BYTES = 100_000_000L
        const val METADATA_MAX_BYTES = 16 * 1024
        fun decode(raw: String, feed: String): UpdateRelease {
            // The limit counts UTF-8 bytes, the same limit UpdateHttp.metadata enforces on the
            // wire.
            require(raw.toByteArray(Charsets.UTF_8).size <= METADATA_MAX_BYTES) { "更新信息过大" }
            val uri = URI(feed)
            require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
                uri.fragment == null && uri.query == null) { "更新服务地址无效" }
            val json = JSONObject(raw)
            require(json.integer("schema") == 1L && json.string("applicationId") == "cn.torrotra.capture") {
                "更新不属于本应用"
            }
            val code = json.integer("versionCode"); val name = json.string("versionName")
            val sdk = json.integer("minSdk"); val bytes = json.integer("bytes")
            val apk = json.string("apk"); val sha256 = json.string("sha256"); val notes = json.string("notes")
            // versionCode must be positive and fit in an Int, minSdk must be between 26 and 100,
            // and the size must be between 1 and 100,000,000 bytes.
            require(code in 1..Int.MAX_VALUE.toLong() && sdk in 26..100L && bytes in 1..MAX_BYTES) { "更新版本或大小无效" }
            // A versionName of "1.2.3" requires the apk "0015-capture-v1.2.3.apk", so the apk name
            // holds only digits and dots and never a path separator.
            require(name.matches(Regex("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) &&
                apk == "0015-capture-v$name.apk") { "更新文件名无效" }
            // Only lowercase hex is accepted, so an uppercase digest is rejected.
            require(sha256.matches(Regex("[a-f0-9]{64}")) && notes.length <= 2_000) { "更新校验信息无效" }
            // URI.resolve replaces the feed's last path segment with the apk name, so the package
            // URL stays on the feed's host and directory.
            return UpdateRelease(code, name, sdk.toInt(), apk, bytes, sha256, notes, uri.resolve(apk).toString(), raw)
        }

        /**
         * Only JSON integers are accepted; values such as 1.0 or "1" are rejected, and
         * JSONObject.get throws JSONException when the key is missing.
         */
        private fun JSONObject.integer(key: String): Long =
            get(key).takeIf { it is Int || it is Long }?.let { (it as Number).toLong() }
                ?: throw IllegalArgumentException("更新信息格式错误：$key")

        private fun JSONObject.string(key: String): String =
            get(key) as? String ?: throw IllegalArgumentException("更新信息格式错误：$key")
    }
}
