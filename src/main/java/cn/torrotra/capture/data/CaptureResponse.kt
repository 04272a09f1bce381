/*
 * HTTP status, multi-valued headers and raw body, with empty defaults.
 */
package cn.torrotra.capture.data

data class CaptureResponse(
    val status: Int,
    val headers: Map<String, List<String>> = emptyMap(),
    val body: ByteArray = ByteArray(0)
)
