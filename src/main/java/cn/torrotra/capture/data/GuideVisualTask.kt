/*
 * Groups everything needed to present one guided capture task visually as one immutable value,
 * with structural equality and copy support.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.GuideCheck
import cn.torrotra.capture.domain.GuideRequirement

data class GuideVisualTask(
    val match: Map<String, String>,
    val instructions: List<String>,
    val checks: List<GuideCheck>,
    val requirements: List<GuideRequirement>,
    val title: String,
    val location: String,
    val steps: List<GuideVisualStep>,
)
