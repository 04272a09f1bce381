package cn.torrotra.capture.domain

import java.time.Instant

const val CHUNK_BYTES = 2 * 1024 * 1024
const val MAX_FILE_BYTES = 512L * 1024 * 1024
/**
 * The 2L keeps this a Long: 2 GiB is 2,147,483,648, one more than Int.MAX_VALUE.
 */
const val MAX_PROJECT_BYTES = 2L * 1024 * 1024 * 1024

val MEDIA_TYPES = setOf(
  "image/jpeg",
  "image/png",
  "image/webp",
  "video/mp4",
  "video/quicktime",
  "video/webm",
)

val SHA256 = Regex("[0-9a-f]{64}")
private val CAPTURE_ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

fun requireCaptureId(id: String) {
  require(CAPTURE_ID.matches(id)) { "资料编号无效" }
}

fun requireText(text: String, maximum: Int) {
  // Tab, LF and CR (0x09, 0x0a, 0x0d) pass here; other C0 controls and DEL fail.
  require(text.length <= maximum && !Regex("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]").containsMatchIn(text)) { "文字过长或包含无效字符" }
}

fun requireMediaName(name: String) {
  requireText(name, 255)
  require(name.isNotBlank() && name !in listOf(".", "..") && !Regex("[\\\\/\\r\\n\\t]").containsMatchIn(name)) { "原文件名无效" }
  // Each high surrogate must be followed by a low surrogate; lone low surrogates are rejected.
  var i = 0
  while (i < name.length) {
    val c = name[i++]
    if (c.isHighSurrogate()) require(i < name.length && name[i++].isLowSurrogate()) { "原文件名编码无效" }
    else require(!c.isLowSurrogate()) { "原文件名编码无效" }
  }
}

fun requireIsoTime(time: String) {
  // The pattern requires UTC "Z" and at most 3 fraction digits; the parse then rejects impossible
  // values like month 13.
  require(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(?:\\.\\d{1,3})?Z").matches(time)) { "资料时间格式无效" }
  try {
    Instant.parse(time)
  } catch (exception: Exception) {
    throw IllegalArgumentException("资料时间无效", exception)
  }
}

private fun uniqueIds(ids: List<String>) {
  ids.forEach(::requireCaptureId)
  require(ids.toSet().size == ids.size) { "资料编号不能重复" }
}
