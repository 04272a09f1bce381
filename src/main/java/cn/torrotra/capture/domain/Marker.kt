/*
 * Labelled marker at a location, given a random UUID id by default.
 */
package cn.torrotra.capture.domain

import java.util.UUID

data class Marker(val id: String = UUID.randomUUID().toString(), val label: String = "", val location: String = "")
