/*
 * Tests CaptureApi and CaptureUploader end to end under Robolectric, against the HTTPS server that
 * HostRule runs for each test. Every call builds a new CaptureApi over a new SessionVault on the
 * same application context, so a login carries over only if the vault stored it. Projects must be
 * saved and imported through the on-disk CaptureRepository before they can be uploaded.
 */
package cn.torrotra.capture.data

import android.content.Context
import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.refuses
import cn.torrotra.capture.host.Host
import cn.torrotra.capture.host.HostRule
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptureApiTest {
    @get:Rule val host = HostRule()
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private fun api() = CaptureApi(host.server.origin, SessionVault(context))
    /**
     * Lazy because the Robolectric application context exists only once a test is running.
     */
    private val repo by lazy { CaptureRepository(File(context.filesDir, "captures")) }
    private fun imported(bytes: ByteArray): CaptureProject {
        val id = repo.save(CaptureProject.create()).project.id
        return repo.importMedia(id, "a.jpg", "image/jpeg", "overview", bytes.inputStream(), 1).project
    }

    @Test fun loginRefusalsAndSessionAcrossVaults() {
        // A wrong password fails as a CaptureLoginError. A blank username is refused as an
        // IllegalArgumentException carrying the fill-in message.
        assertThrows(CaptureLoginError::class.java) { api().login(Host.USERNAME, "wrong") }
        refuses("请填写电脑账号和密码") { api().login(" ", Host.PASSWORD) }
        assertFalse(api().authenticated())
        api().login(Host.USERNAME, Host.PASSWORD)
        assertTrue(api().authenticated())
        api().logout()
        assertFalse(api().authenticated())
        assertEquals(null, SessionVault(context).get(host.server.origin))
    }

    @Test fun pausedUploadResumesFromServerOffsets() {
        api().login(Host.USERNAME, Host.PASSWORD)
        val project = imported(ByteArray(5 * 1024 * 1024) { it.toByte() })
        val pause = AtomicBoolean(false)
        val firstRun = mutableListOf<Long>()
        // From the assertions: the 5 MiB file is reported at 0 and then at 2 MiB, the callback
        // then raises the pause flag, and the upload stops with an IllegalStateException carrying
        // the pause message.
        val paused = assertThrows(IllegalStateException::class.java) {
            CaptureUploader(api(), repo).upload(project, { pause.get() }) { sent, _ -> firstRun += sent; if (sent > 0) pause.set(true) }
        }
        assertEquals("上传已暂停，资料保留在本机，可继续上传", paused.message)
        assertEquals(listOf(0L, 2L * 1024 * 1024), firstRun)
        val resumed = mutableListOf<Long>()
        // A fresh uploader registers the project again. The server keeps the 2 MiB it already
        // holds for the unchanged file, so progress restarts at 2 MiB and then reports 4 and 5
        // MiB.
        CaptureUploader(api(), repo).upload(project, { false }) { sent, _ -> resumed += sent }
        assertEquals(listOf(2L, 4, 5).map { it * 1024 * 1024 }, resumed)
        assertTrue(repo.load(project.id).isReceived)
    }

    @Test fun fileChangedOnDiskIsRefusedBeforeSending() {
        api().login(Host.USERNAME, Host.PASSWORD)
        val project = imported(byteArrayOf(1, 2, 3))
        // The new bytes have the same length as the old ones, so only the content differs. The
        // progress callback must not fire at all.
        repo.mediaFile(project.id, project.files.single().id).writeBytes(byteArrayOf(3, 2, 1))
        var sent = false
        refuses("原文件“a.jpg”校验失败，资料已保留，请重新采集") { CaptureUploader(api(), repo).upload(project, { false }) { _, _ -> sent = true } }
        assertFalse(sent)
    }

    @Test fun refusedSubmitComesBackWithFreshPlan() {
        api().login(Host.USERNAME, Host.PASSWORD)
        val plan = api().getGuide()
        val task = plan.currentTask()!!
        val project = imported(byteArrayOf(1))
        // The project was imported but never uploaded, so the server answers 409. The client error
        // carries the plan the server still holds.
        val error = assertThrows(GuideSubmitError::class.java) {
            api().submitGuide(task.id, plan.revision, project.id, project.revision, task.checks.map { it.id })
        }
        assertEquals(host.server.plan, error.plan)
        assertEquals("提交状态已刷新：电脑尚未完整接收此版本的采集。请按当前任务继续。", error.message)
    }
}
