/*
 * Captured file whose role and type prefix drive GuidedCapture's requirement counts.
 */
package cn.torrotra.capture.domain

data class MediaFile(
    val id: String, val name: String, val type: String, val size: Long, val lastModified: Long,
    val role: String, val note: String = "", val offset: Long? = null, val sha256: String? = null
)
