/*
 * Per-repository storage caps that default to the domain maxima; construction fails for any value
 * outside one up to its maximum.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.MAX_FILE_BYTES
import cn.torrotra.capture.domain.MAX_PROJECT_BYTES

data class CaptureLimits(
    val maxFileBytes: Long = MAX_FILE_BYTES,
    val maxProjectBytes: Long = MAX_PROJECT_BYTES,
    val maxFiles: Int = 120
) {
    /**
     * Limits can only tighten the domain caps.
     */
    init {
        require(maxFileBytes in 1..MAX_FILE_BYTES) { "保存容量设置无效" }
        require(maxProjectBytes in 1..MAX_PROJECT_BYTES) { "保存容量设置无效" }
        require(maxFiles in 1..120) { "保存容量设置无效" }
    }
}
