/*
 * Immutable record tying a task id to a project id, plus two string sets that default to empty.
 */
package cn.torrotra.capture.domain

data class GuideBinding(
  val taskId: String,
  val projectId: String,
  val confirmed: Set<String> = emptySet(),
  val checks: Set<String> = emptySet(),
)
