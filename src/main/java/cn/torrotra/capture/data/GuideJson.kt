/*
 * Converts guide plans, and caches that pair a plan with per-task bindings, between domain objects
 * and JSON text using org.json. decode reads every field first and then checks the whole plan,
 * throwing on the first rule it breaks: version and revision, timestamps, unique ids, allowed
 * status, role and kind values, and a currentTaskId that matches the first unaccepted task. encode
 * writes the same keys back without checking anything. The cache format nests encode's output
 * under "plan", and decodeCache sends it back through decode before checking the bindings against
 * that plan.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.GuideBinding
import cn.torrotra.capture.domain.GuideCache
import cn.torrotra.capture.domain.GuideCheck
import cn.torrotra.capture.domain.GuidePlan
import cn.torrotra.capture.domain.GuideRequirement
import cn.torrotra.capture.domain.GuideSubmission
import cn.torrotra.capture.domain.GuideTask
import cn.torrotra.capture.domain.requireCaptureId
import cn.torrotra.capture.domain.requireIsoTime
import org.json.JSONArray
import org.json.JSONObject

object GuideJson {
    /**
     * Reads each element as a string and keeps array order; an empty array gives an empty list.
     */
    private fun strings(json: JSONArray) =
        (0 until json.length()).map { json.getString(it) }

    /**
     * Maps each element through read in order; an element that is not an object makes
     * getJSONObject throw, so one malformed row fails the whole decode.
     */
    private fun <T> rows(json: JSONArray, read: (JSONObject) -> T) =
        (0 until json.length()).map { read(json.getJSONObject(it)) }

    /**
     * Builds the complete plan before checking any rule, so a missing field throws from org.json
     * first; the order of the require calls below only decides which message a bad plan reports.
     */
    fun decode(text: String): GuidePlan {
        val root = JSONObject(text)
        // isNull is true both for an absent key and for an explicit JSON null, so currentTaskId,
        // submission and reviewedAt may be left out; every other field is required.
        val plan = GuidePlan(
            version = root.getInt("version"),
            revision = ProjectJson.integer(root, "revision"),
            updatedAt = root.getString("updatedAt"),
            currentTaskId = if (root.isNull("currentTaskId")) null else root.getString("currentTaskId"),
            tasks = rows(root.getJSONArray("tasks")) { task ->
                GuideTask(
                    id = task.getString("id"),
                    title = task.getString("title"),
                    zone = task.getString("zone"),
                    floor = task.getString("floor"),
                    subject = task.getString("subject"),
                    reason = task.getString("reason"),
                    instructions = strings(task.getJSONArray("instructions")),
                    checks = rows(task.getJSONArray("checks")) { check ->
                        GuideCheck(check.getString("id"), check.getString("label"))
                    },
                    requirements = rows(task.getJSONArray("requirements")) { req ->
                        GuideRequirement(
                            req.getString("id"),
                            req.getString("title"),
                            req.getString("role"),
                            req.getString("kind"),
                            req.getInt("minCount")
                        )
                    },
                    sourceLabel = task.getString("sourceLabel"),
                    status = task.getString("status"),
                    feedback = task.getString("feedback"),
                    submission = if (task.isNull("submission")) null else task.getJSONObject("submission").let { submission ->
                        GuideSubmission(
                            submission.getString("projectId"),
                            ProjectJson.integer(submission, "projectRevision"),
                            strings(submission.getJSONArray("checks")),
                            submission.getString("submittedAt")
                        )
                    },
                    reviewedAt = if (task.isNull("reviewedAt")) null else task.getString("reviewedAt")
                )
            }
        )
        // Revisions must stay below 2^53.
        require(plan.version == 1 && plan.revision in 1L until 9_007_199_254_740_992L) {
            "引导计划版本无效"
        }
        requireIsoTime(plan.updatedAt)
        // Task ids must be unique and there may be at most 1,000 tasks; for ids a, b, a the set
        // has size 2 against a list of 3, so the plan is rejected.
        require(
            plan.tasks.map { it.id }.toSet().size == plan.tasks.size &&
                    plan.tasks.size <= 1_000
        ) {
            "引导任务索引无效"
        }
        plan.tasks.forEach { task ->
            requireCaptureId(task.id)
            // Only these four exact strings are accepted, so a value in a different letter case
            // fails.
            require(task.status in setOf("pending", "submitted", "needs-more", "accepted")) { "引导状态无效" }
            require(task.requirements.isNotEmpty() && task.checks.isNotEmpty()) {
                "引导步骤或自检缺失"
            }
            // Ids only need to be unique within one task; another task may reuse the same
            // requirement or check id.
            require(
                task.requirements.map { it.id }.toSet().size == task.requirements.size &&
                        task.checks.map { it.id }.toSet().size == task.checks.size
            ) {
                "引导步骤重复"
            }
            // minCount is inclusive at both ends, so 1 and 120 pass while 0 and 121 fail; the
            // requirement title is not checked.
            task.requirements.forEach { req ->
                require(
                    req.id.isNotBlank() && req.role in setOf("overview", "detail", "marker") &&
                            req.kind in setOf("photo", "video") && req.minCount in 1..120
                ) {
                    "引导影像要求无效"
                }
            }
            task.checks.forEach { check ->
                require(check.id.isNotBlank() && check.label.isNotBlank()) { "引导自检无效" }
            }
            // A submission is checked only when present, and its checks list is not compared with
            // the task's check ids.
            task.submission?.let { submission ->
                requireCaptureId(submission.projectId)
                // Fails with Kotlin's default require message, unlike the other checks.
                require(submission.projectRevision > 0)
                requireIsoTime(submission.submittedAt)
            }
            task.reviewedAt?.let(::requireIsoTime)
        }
        // The current task is the first task in list order that is not accepted. With statuses
        // accepted, needs-more, pending it is the second task; when every task is accepted, or
        // there are no tasks, it is null, and currentTaskId must then be null as well.
        val current = plan.tasks.firstOrNull { it.status != "accepted" }
        require(plan.currentTaskId == current?.id) { "引导当前任务顺序无效" }
        return plan
    }

    /**
     * Null optionals are written as JSON null rather than left out. Nothing is checked here, so a
     * plan that breaks decode's rules is still written and fails only when it is read back.
     */
    fun encode(plan: GuidePlan): String {
        val root = JSONObject()
            .put("version", plan.version)
            .put("revision", plan.revision)
            .put("updatedAt", plan.updatedAt)
            .put("currentTaskId", plan.currentTaskId ?: JSONObject.NULL)
            .put(
                "tasks",
                JSONArray(
                    plan.tasks.map { task ->
                        JSONObject()
                            .put("id", task.id)
                            .put("title", task.title)
                            .put("zone", task.zone)
                            .put("floor", task.floor)
                            .put("subject", task.subject)
                            .put("reason", task.reason)
                            .put("instructions", JSONArray(task.instructions))
                            .put(
                                "checks",
                                JSONArray(
                                    task.checks.map {
                                        JSONObject().put("id", it.id).put("label", it.label)
                                    }
                                )
                            )
                            .put(
                                "requirements",
                                JSONArray(
                                    task.requirements.map {
                                        JSONObject()
                                            .put("id", it.id)
                                            .put("title", it.title)
                                            .put("role", it.role)
                                            .put("kind", it.kind)
                                            .put("minCount", it.minCount)
                                    }
                                )
                            )
                            .put("sourceLabel", task.sourceLabel)
                            .put("status", task.status)
                            .put("feedback", task.feedback)
                            .put("reviewedAt", task.reviewedAt ?: JSONObject.NULL)
                            .put(
                                "submission",
                                task.submission?.let {
                                    JSONObject()
                                        .put("projectId", it.projectId)
                                        .put("projectRevision", it.projectRevision)
                                        .put("checks", JSONArray(it.checks))
                                        .put("submittedAt", it.submittedAt)
                                } ?: JSONObject.NULL
                            )
                    }
                )
            )
        return root.toString()
    }

    /**
     * The plan is parsed back into a JSONObject so that it nests as an object rather than as a
     * quoted string. The bindings are written from the map's values in its iteration order,
     * without the keys, because decodeCache rebuilds the keys from taskId.
     */
    fun encodeCache(cache: GuideCache): String =
        JSONObject()
            .put("plan", JSONObject(encode(cache.plan)))
            .put(
                "bindings",
                JSONArray(
                    cache.bindings.values.map { binding ->
                        JSONObject()
                            .put("taskId", binding.taskId)
                            .put("projectId", binding.projectId)
                            .put("confirmed", JSONArray(binding.confirmed.toList()))
                            .put("checks", JSONArray(binding.checks.toList()))
                    }
                )
            )
            .toString()

    fun decodeCache(text: String): GuideCache {
        val root = JSONObject(text)
        // Turning the nested plan back into text lets decode apply every plan rule to it.
        val plan = decode(root.getJSONObject("plan").toString())
        // confirmed and checks become sets, so a repeated entry collapses without an error.
        val bindings = rows(root.getJSONArray("bindings")) { binding ->
            GuideBinding(
                binding.getString("taskId"),
                binding.getString("projectId"),
                strings(binding.getJSONArray("confirmed")).toSet(),
                strings(binding.getJSONArray("checks")).toSet()
            )
        }
        bindings.forEach { binding ->
            requireCaptureId(binding.taskId)
            requireCaptureId(binding.projectId)
            // Each binding must name a task that exists in the decoded plan; that task's status is
            // not looked at.
            require(plan.tasks.any { it.id == binding.taskId }) { "引导绑定任务不存在" }
        }
        // No two bindings may share a task or a project. The taskId check also keeps associateBy
        // below from quietly keeping only the last of two bindings for the same task.
        require(
            bindings.map { it.taskId }.toSet().size == bindings.size &&
                    bindings.map { it.projectId }.toSet().size == bindings.size
        ) {
            "引导绑定重复"
        }
        return GuideCache(plan, bindings.associateBy { it.taskId })
    }
}
