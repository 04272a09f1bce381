/*
 * Immutable requirement record: id, title, two free-form string fields and a minimum count.
 */
package cn.torrotra.capture.domain

data class GuideRequirement(
  val id: String,
  val title: String,
  val role: String,
  val kind: String,
  val minCount: Int,
)
