/*
 * Tests CaptureProject.validate, with and without the upload flag, plus the GuidedCapture helpers
 * that count files against a task's requirements and decide its step and whether it may be
 * submitted. It also defines refuses, the helper the other test files import.
 */
package cn.torrotra.capture.domain

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Passes only if the block throws IllegalArgumentException with exactly this message. Any other
 * exception type fails the test.
 */
fun refuses(message: String, block: () -> Unit) =
    assertEquals(message, assertThrows(IllegalArgumentException::class.java) { block() }.message)

class CaptureProjectTest {
    private val a = Marker(label = "A1", location = "东墙")
    private val b = Marker(label = "A2", location = "西墙")
    private fun file(type: String = "image/jpeg", role: String = "overview", size: Long = 10) =
        MediaFile(UUID.randomUUID().toString(), "a.jpg", type, size, 0, role)

    @Test fun uploadRulesApplyOnlyToUploads() {
        // A blank title and empty markers are fine for a draft. Only validate(true) enforces
        // title, files and marker fields.
        val draft = CaptureProject.create().copy(title = " ", markers = listOf(Marker(), Marker()))
        draft.validate()
        refuses("请填写采集名称") { draft.validate(true) }
        refuses("请先拍照、录像或导入影像") { draft.copy(title = "t").validate(true) }
        val full = draft.copy(title = "t", files = listOf(file()))
        refuses("请填写每个基准点的编号及固定位置") { full.validate(true) }
        // Labels are compared after trimming, so "A1 " clashes with "A1".
        refuses("基准点编号不能重复") { full.copy(markers = listOf(a, b.copy(label = "A1 "))).validate(true) }
        full.copy(markers = listOf(a, b)).validate(true)
    }

    @Test fun idsMustBeUniqueAndMeasurementsNeedTwoMarkers() {
        val p = CaptureProject.create().copy(markers = listOf(a, b))
        refuses("资料编号不能重复") { p.copy(markers = listOf(a, a)).validate() }
        // From and to must be two different markers that both exist in the project.
        refuses("测距需要两个不同的已有基准点") { p.copy(measurements = listOf(Measurement(from = a.id, to = a.id))).validate() }
        refuses("测距需要两个不同的已有基准点") { p.copy(measurements = listOf(Measurement(from = a.id, to = UUID.randomUUID().toString()))).validate() }
        refuses("测距用途无效") { p.copy(measurements = listOf(Measurement(from = a.id, to = b.id, role = "other"))).validate() }
        refuses("实测距离须大于0且不超过1000000毫米，未测量请留空") { p.copy(measurements = listOf(Measurement(from = a.id, to = b.id, distanceMm = 0.0))).validate() }
        // A measurement with role "check" and no distance is valid.
        p.copy(measurements = listOf(Measurement(from = a.id, to = b.id, role = "check"))).validate()
    }

    @Test fun fileLimits() {
        val p = CaptureProject.create()
        refuses("单文件须大于0且不超过512MB") { p.copy(files = listOf(file(size = 0))).validate() }
        refuses("请选择JPG/PNG/WebP照片或MP4/MOV/WebM视频") { p.copy(files = listOf(file(type = "image/gif"))).validate() }
        refuses("单次采集最多120个文件") { p.copy(files = List(121) { file() }).validate() }
        // Going by the messages, five files at the per-file maximum exceed the 2GB total.
        refuses("单次采集合计不得超过2GB") { p.copy(files = List(5) { file(size = MAX_FILE_BYTES) }).validate() }
    }

    @Test fun guidedStepsCountsAndSubmission() {
        val photo = GuideRequirement("p", "照片", "overview", "photo", 1)
        val video = GuideRequirement("v", "视频", "detail", "video", 2)
        val task = GuideTask("t", "任务", "z", "f", "s", "r", emptyList(), listOf(GuideCheck("c", "自检")),
            listOf(photo, video), "src", "pending", "", null, null)
        var project = CaptureProject.create().copy(files = listOf(file(), file(role = "detail")))
        // The photo requirement matches the overview JPEG, so the count is 1. The detail JPEG is
        // not a video, so the video count is 0.
        assertEquals(1, GuidedCapture.count(photo, project))
        assertEquals(0, GuidedCapture.count(video, project))
        assertEquals(0, GuidedCapture.step(task, project, emptySet()))
        // Both requirements are confirmed, but the video needs 2 files and has 0. Only the first
        // step is passed, so the step is 1.
        assertEquals(1, GuidedCapture.step(task, project, setOf("p", "v")))
        project = project.copy(files = project.files + file("video/mp4", "detail") + file("video/webm", "detail"))
        // The MP4 and WebM detail files give the video requirement its 2 files, and the step moves
        // to 2.
        assertEquals(2, GuidedCapture.step(task, project, setOf("p", "v")))
        assertFalse(GuidedCapture.canSubmit(task, project, setOf("p", "v"), emptySet()))
        assertTrue(GuidedCapture.canSubmit(task, project, setOf("p", "v"), setOf("c")))
        // Submission needs every check confirmed, and the task must be pending or needs-more; a
        // submitted task cannot be submitted again.
        assertTrue(GuidedCapture.canSubmit(task.copy(status = "needs-more"), project, setOf("p", "v"), setOf("c")))
        assertFalse(GuidedCapture.canSubmit(task.copy(status = "submitted"), project, setOf("p", "v"), setOf("c")))
        assertEquals("r", GuidedCapture.projectFor(task).notes)
    }
}
