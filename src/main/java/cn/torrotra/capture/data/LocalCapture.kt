/*
 * Pairs a local project with an optional receipt, and it counts as received only when
 * validateReceipt accepts both.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CaptureProject

data class LocalCapture(
    val project: CaptureProject,
    val receipt: CaptureProject? = null,
) {
    val isReceived: Boolean
        get() = receipt?.let { runCatching { validateReceipt(project, it) }.isSuccess } == true
}
