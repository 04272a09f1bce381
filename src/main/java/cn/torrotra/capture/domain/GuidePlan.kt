/*
 * Immutable plan snapshot with version, revision and timestamp fields and an ordered task list.
 */
package cn.torrotra.capture.domain

data class GuidePlan(
  val version: Int,
  val revision: Long,
  val updatedAt: String,
  val currentTaskId: String?,
  val tasks: List<GuideTask>,
) {
  /**
   * Returns the first task whose id equals currentTaskId, or null if no task matches.
   */
  fun currentTask(): GuideTask? = tasks.find { it.id == currentTaskId }
}
