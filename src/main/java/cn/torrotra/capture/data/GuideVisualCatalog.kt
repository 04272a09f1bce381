/*
 * Loads a versioned JSON catalog of visual guide tasks and finds the entry that fits a given
 * GuideTask. parse checks the version and each image name, then builds GuideVisualTask entries
 * holding GuideVisualStep and GuideFrame objects. task returns the first entry whose six match
 * fields, instructions, checks and requirements all equal the task's. step then picks, from that
 * entry, the step whose id, kind and role agree with the task's requirement of the same id. Parse
 * failures surface as JSONException or IllegalArgumentException, and no catalog is returned.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.GuideCheck
import cn.torrotra.capture.domain.GuideRequirement
import cn.torrotra.capture.domain.GuideTask
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GuideVisualCatalog(
    val notice: String,
    private val tasks: List<GuideVisualTask>
) {
    /**
     * List equality compares elements pairwise and in order, so a reordered instruction, check or
     * requirement list gives null. When several entries fit, the earliest in the JSON wins.
     */
    fun task(task: GuideTask): GuideVisualTask? {
        // The keys mirror the six names that parse reads into match, so Map equality holds only
        // when every key maps to an equal value.
        val signature = mapOf(
            "id" to task.id,
            "sourceLabel" to task.sourceLabel,
            "zone" to task.zone,
            "floor" to task.floor,
            "subject" to task.subject,
            "reason" to task.reason
        )
        return tasks.firstOrNull {
            it.match == signature &&
                it.instructions == task.instructions &&
                it.checks == task.checks &&
                it.requirements == task.requirements
        }
    }

    fun step(task: GuideTask, stepId: String): GuideVisualStep? {
        // The step id must first appear among the task's own requirements; otherwise no catalog
        // lookup happens and null is returned.
        val requirement = task.requirements.firstOrNull { it.id == stepId } ?: return null
        return task(task)?.steps?.firstOrNull {
            // Kind and role must also equal the requirement's, so a catalog step that reuses an id
            // with another kind or role is not returned.
            it.id == stepId && it.kind == requirement.kind && it.role == requirement.role
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun parse(raw: String): GuideVisualCatalog {
            val root = JSONObject(raw)
            // Any version other than 1 fails with IllegalArgumentException; a missing or
            // non-integer version throws JSONException instead.
            require(root.getInt("version") == 1) { "部位图版本不支持" }
            return GuideVisualCatalog(
                tasks = root.getJSONArray("tasks").objects().map { jsonTask ->
                    val match = jsonTask.getJSONObject("match")
                    // Checks, requirements and instructions are part of the match object.
                    GuideVisualTask(
                        match = listOf("id", "sourceLabel", "zone", "floor", "subject", "reason")
                            .associateWith { match.getString(it) },
                        steps = jsonTask.getJSONArray("steps").objects().map { step ->
                            GuideVisualStep(
                                frames = step.getJSONArray("frames").objects().map { frame ->
                                    val image = frame.getString("image")
                                    // The whole name must be lowercase letters, digits or hyphens
                                    // plus ".jpg": "front-door.jpg" passes, while "Front.JPG" or
                                    // "a/b.jpg" fail. A step with no frames is also rejected.
                                    require(Regex("[a-z0-9-]+\\.jpg").matches(image)) { "部位图文件名无效" }
                                    GuideFrame(image, frame.getString("caption"), frame.getString("alt"))
                                }.also { require(it.isNotEmpty()) { "部位图缺失" } },
                                id = step.getString("id"),
                                kind = step.getString("kind"),
                                role = step.getString("role"),
                                title = step.getString("title"),
                                actions = step.getJSONArray("actions").strings(),
                                mustSee = step.getJSONArray("mustSee").strings(),
                                label = step.optString("label"),
                                target = step.optString("target"),
                                deliverable = step.optString("deliverable")
                            )
                        },
                        checks = match.getJSONArray("checks").objects().map {
                            GuideCheck(it.getString("id"), it.getString("label"))
                        },
                        requirements = match.getJSONArray("requirements").objects().map {
                            GuideRequirement(
                                id = it.getString("id"),
                                title = it.getString("title"),
                                role = it.getString("role"),
                                kind = it.getString("kind"),
                                minCount = it.getInt("minCount")
                            )
                        },
                        instructions = match.getJSONArray("instructions").strings(),
                        title = jsonTask.getString("title"),
                        location = jsonTask.getString("location")
                    )
                },
                notice = root.getString("notice")
            )
        }

        /**
         * Items are fetched by index into a new list, and getJSONObject throws JSONException on
         * any element that is not an object.
         */
        private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
        private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }
    }
}
