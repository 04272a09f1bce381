/*
 * Transport-neutral HTTP request; cancelled is a predicate that defaults to never cancelled.
 */
package cn.torrotra.capture.data

data class CaptureRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray? = null,
    val cancelled: () -> Boolean = { false }
)
