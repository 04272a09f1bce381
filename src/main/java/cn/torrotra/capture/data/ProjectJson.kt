/*
 * Converts a CaptureProject to and from a JSON text manifest using org.json. encode builds the
 * tree with toJson and prints it. decode caps the input size, parses it, rebuilds the project
 * through fromJson and then runs its validate check. Reading goes through small strict helpers
 * that reject a missing key or a wrong JSON type instead of coercing it, so whatever toJson writes
 * reads back, but loosely typed input fails.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.Marker
import cn.torrotra.capture.domain.Measurement
import cn.torrotra.capture.domain.MediaFile
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object ProjectJson {
  fun encode(project: CaptureProject): String {
    return toJson(project).toString()
  }

  fun decode(json: String): CaptureProject {
    return try {
      // 4 shl 20 is 4,194,304, so the cap is 4 MiB of UTF-8 bytes, checked before any parsing.
      require(json.toByteArray(Charsets.UTF_8).size <= 4 shl 20) { "资料清单过大" }
      fromJson(JSONObject(json)).also { it.validate() }
    } catch (exception: Exception) {
      // Every failure, whether the size check, JSON syntax, a strict helper or validate, surfaces
      // as one IllegalArgumentException keeping the original message and cause.
      throw IllegalArgumentException("资料清单无效：${exception.message}", exception)
    }
  }

  /**
   * Optional fields are omitted when null, but distanceMm is always written, as JSON null when
   * absent, because fromJson reads it with get, which throws on a missing key.
   */
  internal fun toJson(project: CaptureProject): JSONObject =
    JSONObject()
      .put("id", project.id)
      .put("revision", project.revision)
      .put("title", project.title)
      .put("site", project.site)
      .put("zone", project.zone)
      .put("floor", project.floor)
      .put("subject", project.subject)
      .put("notes", project.notes)
      .put("createdAt", project.createdAt)
      .apply { project.status?.let { put("status", it) } }
      .apply { project.updatedAt?.let { put("updatedAt", it) } }
      .apply { project.receivedAt?.let { put("receivedAt", it) } }
      .put(
        "markers",
        JSONArray(
          project.markers.map { marker ->
            JSONObject()
              .put("id", marker.id)
              .put("label", marker.label)
              .put("location", marker.location)
          }
        )
      )
      .put(
        "measurements",
        JSONArray(
          project.measurements.map { measurement ->
            JSONObject()
              .put("id", measurement.id)
              .put("from", measurement.from)
              .put("to", measurement.to)
              .put("role", measurement.role)
              .put("distanceMm", measurement.distanceMm ?: JSONObject.NULL)
          }
        )
      )
      .put(
        "files",
        JSONArray(
          project.files.map { file ->
            JSONObject()
              .put("id", file.id)
              .put("name", file.name)
              .put("type", file.type)
              .put("size", file.size)
              .put("lastModified", file.lastModified)
              .put("role", file.role)
              .put("note", file.note)
              .apply { file.offset?.let { put("offset", it) } }
              .apply { file.sha256?.let { put("sha256", it) } }
          }
        )
      )

  /**
   * Arguments are positional, so their order follows the CaptureProject constructor, not the JSON
   * key order; createdAt and the optional fields come after the lists.
   */
  private fun fromJson(json: JSONObject) =
    CaptureProject(
      json.string("id"),
      json.integer("revision"),
      json.string("title"),
      json.string("site"),
      json.string("zone"),
      json.string("floor"),
      json.string("subject"),
      json.string("notes"),
      json.items("markers").map { Marker(it.string("id"), it.string("label"), it.string("location")) },
      json.items("measurements").map { measurement ->
        val distance = measurement.get("distanceMm")
        // Example: 1250 becomes 1250.0 and null becomes a null distance, while the text "1250" is
        // rejected.
        require(distance == JSONObject.NULL || distance is Number) { "测距格式无效" }
        Measurement(
          measurement.string("id"),
          measurement.string("from"),
          measurement.string("to"),
          measurement.string("role"),
          if (distance == JSONObject.NULL) null else (distance as Number).toDouble()
        )
      },
      json.items("files").map { file ->
        MediaFile(
          file.string("id"),
          file.string("name"),
          file.string("type"),
          file.integer("size"),
          file.integer("lastModified"),
          file.string("role"),
          file.string("note"),
          if (file.has("offset")) file.integer("offset") else null,
          file.optionalString("sha256")
        )
      },
      json.string("createdAt"),
      json.optionalString("status"),
      json.optionalString("updatedAt"),
      json.optionalString("receivedAt")
    )

  private fun JSONObject.string(key: String): String {
    val text = get(key)
    // A number or null stored under the key fails here instead of being turned into text.
    require(text is String) { "字段${key}不是文字" }
    return text
  }

  private fun JSONObject.optionalString(key: String): String? {
    // A missing key yields null, but a key present with JSON null still goes through string and is
    // rejected.
    return if (has(key)) string(key) else null
  }

  internal fun integer(root: JSONObject, key: String): Long = root.integer(key)

  // Accepts only finite, whole, non-negative numbers up to 2^53 - 1 (exactly representable as a double).
  private fun JSONObject.integer(key: String): Long {
    val number = get(key)
    // Example: 3.0 passes as 3; 3.5 fails because toLong truncates to 3 and 3.0 differs; -1 falls
    // outside the range.
    require(number is Number && abs(number.toDouble()).isFinite() && number.toDouble() == number.toLong().toDouble() && number.toDouble() in 0.0..9_007_199_254_740_991.0) { "字段${key}不是有效整数" }
    return number.toLong()
  }

  /**
   * getJSONArray throws when the key is missing or not an array, and getJSONObject throws on any
   * element that is not an object.
   */
  private fun JSONObject.items(key: String) = getJSONArray(key).let { value -> List(value.length()) { value.getJSONObject(it) } }
}
