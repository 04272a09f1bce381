/*
 * Holds one catalog step: its id, kind and role, texts and frames, with label, target and
 * deliverable defaulting to empty.
 */
package cn.torrotra.capture.data

data class GuideVisualStep(
    val id: String,
    val kind: String,
    val role: String,
    val title: String,
    val actions: List<String>,
    val mustSee: List<String>,
    val frames: List<GuideFrame>,
    val label: String = "",
    val target: String = "",
    val deliverable: String = ""
)
