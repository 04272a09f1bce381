/*
 * Holds a capture project's metadata, markers, distance measurements and media files, and checks
 * them against fixed size, count, format and reference limits. The top-level require helpers throw
 * IllegalArgumentException with a user-facing message at the first rule that fails. validate calls
 * these helpers field by field and adds stricter completeness checks when forUpload is true.
 * create builds a new project with a random id and a millisecond UTC timestamp. manifest derives
 * the upload copy with per-file progress and receive state cleared.
 */
package cn.torrotra.capture.domain

import java.time.Instant
import java.time.format.DateTimeFormatterBuilder
import java.util.UUID

const val CHUNK_BYTES = 2 * 1024 * 1024
const val MAX_FILE_BYTES = 512L * 1024 * 1024
/**
 * Must be Long: 2 * 1024^3 = 2147483648, one more than Int.MAX_VALUE.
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

/**
 * Only lowercase hex is accepted, so an uppercase digest fails.
 */
val SHA256 = Regex("[0-9a-f]{64}")
/**
 * Matches the lowercase form that UUID.toString produces, so uppercase ids are rejected.
 */
private val CAPTURE_ID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

fun requireCaptureId(id: String) {
  require(CAPTURE_ID.matches(id)) { "资料编号无效" }
}

fun requireText(text: String, maximum: Int) {
  // Rejects C0 control characters except tab, LF and CR, and also rejects DEL. The length is
  // counted in UTF-16 units, so an emoji counts as two.
  require(text.length <= maximum && !Regex("[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f]").containsMatchIn(text)) { "文字过长或包含无效字符" }
}

fun requireMediaName(name: String) {
  requireText(name, 255)
  // Tab, CR and LF pass requireText but are refused here, along with both path separators.
  require(name.isNotBlank() && name !in listOf(".", "..") && !Regex("[\\\\/\\r\\n\\t]").containsMatchIn(name)) { "原文件名无效" }
  // Each high surrogate must be followed by a low surrogate; lone low surrogates are rejected.
  var i = 0
  while (i < name.length) {
    val c = name[i++]
    // The i++ inside the check consumes the paired low surrogate, so it is not examined again as a
    // lone one.
    if (c.isHighSurrogate()) require(i < name.length && name[i++].isLowSurrogate()) { "原文件名编码无效" }
    else require(!c.isLowSurrogate()) { "原文件名编码无效" }
  }
}

fun requireIsoTime(time: String) {
  // The regex allows only the UTC "Z" form with up to three fractional digits. Instant.parse then
  // rejects values that are well formed but impossible, such as a 13th month.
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

data class CaptureProject(
    val id: String,
    val revision: Long = 1,
    val title: String = "厂房一影像采集",
    val site: String = "factory-one",
    val zone: String = "设备区二（热水器）",
    val floor: String = "一层",
    val subject: String = "",
    val notes: String = "",
    val markers: List<Marker> = emptyList(),
    val measurements: List<Measurement> = emptyList(),
    val files: List<MediaFile> = emptyList(),
    val createdAt: String,
    val status: String? = null,
    val updatedAt: String? = null,
    val receivedAt: String? = null
) {
    fun validate(forUpload: Boolean = false) {
        requireCaptureId(id)
        // The bound is 2^53, so the revision stays within the integers a double represents
        // exactly.
        require(revision in 1..(9007199254740992L - 1)) { "资料修订版本无效" }
        require(site == "factory-one") { "厂房标识无效" }
        requireIsoTime(createdAt)
        requireText(title, 200)
        requireText(zone, 200)
        requireText(floor, 100)
        requireText(subject, 300)
        requireText(notes, 16000)
        require(markers.size <= 300 && measurements.size <= 600) { "基准点或测距数量超过上限" }
        uniqueIds(markers.map { it.id })
        uniqueIds(measurements.map { it.id })
        uniqueIds(files.map { it.id })
        markers.forEach {
            requireText(it.label, 160)
            requireText(it.location, 1000)
        }
        measurements.forEach {
            require(it.role in setOf("control", "check")) { "测距用途无效" }
            // Both endpoints must name existing marker ids, and each one is found by a linear scan
            // over markers.
            require(it.from != it.to &&
                markers.any { marker -> marker.id == it.from } &&
                markers.any { marker -> marker.id == it.to }) { "测距需要两个不同的已有基准点" }
            // Null means not yet measured. NaN and infinities fail isFinite.
            require(it.distanceMm == null || it.distanceMm.let { distance ->
                distance.isFinite() && distance > 0 && distance <= 1_000_000
            }) { "实测距离须大于0且不超过1000000毫米，未测量请留空" }
        }
        require(files.size <= 120) { "单次采集最多120个文件" }
        files.forEach { file ->
            requireCaptureId(file.id)
            requireMediaName(file.name)
            require(file.type in MEDIA_TYPES) { "请选择JPG/PNG/WebP照片或MP4/MOV/WebM视频" }
            require(file.role in setOf("overview", "detail", "marker")) { "影像用途无效" }
            require(file.size in 1..MAX_FILE_BYTES) { "单文件须大于0且不超过512MB" }
            require(file.lastModified in 0..(9007199254740992L - 1)) { "原文件时间无效" }
            requireText(file.note, 4000)
            // The offset may equal size, which means the file is fully transferred.
            require(file.offset == null || file.offset in 0..file.size) { "文件上传进度无效" }
            require(file.sha256 == null || SHA256.matches(file.sha256)) { "原文件校验值无效" }
        }
        // The per-file and count limits alone would allow 120 × 512 MiB, so the total is checked
        // separately.
        require(files.sumOf { it.size } <= MAX_PROJECT_BYTES) { "单次采集合计不得超过2GB" }
        require(status == null || status in setOf("uploading", "received")) { "电脑接收状态无效" }
        updatedAt?.let(::requireIsoTime)
        receivedAt?.let(::requireIsoTime)
        if (forUpload) {
            require(title.isNotBlank()) { "请填写采集名称" }
            require(files.isNotEmpty()) { "请先拍照、录像或导入影像" }
            require(markers.all { it.label.isNotBlank() && it.location.isNotBlank() }) { "请填写每个基准点的编号及固定位置" }
            // Labels are compared after trimming, so "A1" and " A1 " count as duplicates.
            val labels = markers.map { it.label.trim() }
            require(labels.toSet().size == markers.size) { "基准点编号不能重复" }
        }
    }

    // Upload manifest: trimmed title, files without upload progress or checksum, no receive state
    fun manifest(): CaptureProject = copy(
        title = title.trim(),
        files = files.map { it.copy(offset = null, sha256 = null) },
        status = null,
        updatedAt = null,
        receivedAt = null
    )

    companion object {
        fun create(): CaptureProject {
            return CaptureProject(
                id = UUID.randomUUID().toString(),
                createdAt = DateTimeFormatterBuilder().appendInstant(3).toFormatter().format(Instant.now())
            )
        }
    }
}
