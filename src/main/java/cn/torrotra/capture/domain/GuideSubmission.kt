/*
 * Immutable submission record; checks is a List, so it keeps order and may hold duplicates.
 */
package cn.torrotra.capture.domain

data class GuideSubmission(
  val projectId: String,
  val projectRevision: Long,
  val checks: List<String>,
  val submittedAt: String,
)
