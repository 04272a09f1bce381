/*
 * Single-method HTTP seam that can be written as a lambda and may throw IOException.
 */
package cn.torrotra.capture.data

import java.io.IOException

fun interface CaptureTransport {
    @Throws(IOException::class)
    fun execute(request: CaptureRequest): CaptureResponse
}
