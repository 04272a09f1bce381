/*
 * Turns a guide task into a capture project and tracks progress through it. step finds the first
 * requirement that lacks enough matching files or a confirmation, and canSubmit builds on step,
 * the task status and the ticked checks.
 */
package cn.torrotra.capture.domain

object GuidedCapture {
    /**
     * A null or unrecognised restored screen falls back to guide.
     */
    fun startScreen(restored: String?) = restored?.takeIf { it in setOf("guide", "home", "project", "connection") } ?: "guide"

    fun projectFor(task: GuideTask) = CaptureProject.create().copy(
        title = task.title, zone = task.zone, floor = task.floor, subject = task.subject, notes = task.reason
    )

    fun count(requirement: GuideRequirement, project: CaptureProject): Int {
        // Any kind other than photo is counted against video files.
        val prefix = if (requirement.kind == "photo") "image/" else "video/"
        return project.files.count { it.role == requirement.role && it.type.startsWith(prefix) }
    }

    fun step(task: GuideTask, project: CaptureProject, confirmed: Set<String>): Int =
        task.requirements.indexOfFirst { count(it, project) < it.minCount || it.id !in confirmed }
            .let { if (it >= 0) it else task.requirements.size }

    fun canSubmit(task: GuideTask, project: CaptureProject, confirmed: Set<String>, checks: Set<String>): Boolean =
        task.status in setOf("pending", "needs-more") &&
            step(task, project, confirmed) == task.requirements.size &&
            task.checks.all { it.id in checks }
}
