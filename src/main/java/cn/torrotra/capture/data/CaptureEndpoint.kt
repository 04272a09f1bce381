/*
 * Maps the two known aliases of one capture server to a preferred origin, maps it back for
 * storage, and builds checked API URLs.
 */
package cn.torrotra.capture.data

object CaptureEndpoint {
    const val LEGACY_ORIGIN = "https://capture-legacy.example:8443"
    const val PUBLIC_ORIGIN = "https://203.0.113.10"

    /**
     * The legacy origin and the public origin with an explicit :443 both become the bare public
     * origin.
     */
    fun preferred(origin: String): String {
        val normalized = httpsOrigin(origin)
        return when (normalized) {
            LEGACY_ORIGIN,
            "$PUBLIC_ORIGIN:443" -> PUBLIC_ORIGIN
            else -> normalized
        }
    }

    /**
     * Stores the public alias as the legacy origin.
     */
    fun storageOrigin(origin: String): String =
        preferred(origin).let { if (it == PUBLIC_ORIGIN) LEGACY_ORIGIN else it }

    fun apiUrl(origin: String, path: String): String {
        require(path.startsWith("/api/") && !path.contains("..")) { "采集接口路径无效" }
        val base = preferred(origin)
        // The public origin serves the API under an extra path prefix.
        val root = if (base == PUBLIC_ORIGIN) "$base/0015" else base
        return root + path
    }
}
