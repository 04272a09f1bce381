package cn.torrotra.capture.data

data class CaptureLimits(
    val maxFileBytes: Long = 512L * 1024 * 1024,
    val maxProjectBytes: Long = 2L * 1024 * 1024 * 1024,
    val maxFiles: Int = 120
) {
    /**
     * The defaults are also the ceilings; e.g. maxFiles = 121 or maxFileBytes = 0 fails here.
     */
    init {
        require(maxFileBytes in 1..(512L * 1024 * 1024)) { "保存容量设置无效" }
        require(maxProjectBytes in 1..(2L * 1024 * 1024 * 1024)) { "保存容量设置无效" }
        require(maxFiles in 1..120) { "保存容量设置无效" }
    }
}
