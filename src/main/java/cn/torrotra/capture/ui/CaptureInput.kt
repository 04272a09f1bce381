/*
 * Parses an optional positive millimetre distance, where blank means unmeasured (null) and other
 * invalid text throws.
 */
package cn.torrotra.capture.ui

object CaptureInput {
    fun distance(text: String): Double? {
        if (text.isBlank()) return null
        val value = text.trim().toDoubleOrNull()
        require(value != null && value.isFinite() && value > 0 && value <= 1_000_000) { "请填写大于0且不超过1000000的实测毫米值；未测量请留空" }
        return value
    }
}
