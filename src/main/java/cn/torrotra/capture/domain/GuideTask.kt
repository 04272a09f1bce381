/*
 * Holds one guided capture task: where and what to capture, its required media and checks, and its
 * review status and submission.
 */
package cn.torrotra.capture.domain

data class GuideTask(
    val id: String, val title: String, val zone: String, val floor: String, val subject: String, val reason: String,
    val instructions: List<String>, val checks: List<GuideCheck>, val requirements: List<GuideRequirement>, val sourceLabel: String,
    val status: String, val feedback: String, val submission: GuideSubmission?, val reviewedAt: String?
)
