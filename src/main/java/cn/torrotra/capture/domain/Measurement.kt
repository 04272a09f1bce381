/*
 * Distance from one point to another; role defaults to control, distance unset.
 */
package cn.torrotra.capture.domain

import java.util.UUID

data class Measurement(
    val id: String = UUID.randomUUID().toString(), val from: String, val to: String, val role: String = "control", val distanceMm: Double? = null
)
