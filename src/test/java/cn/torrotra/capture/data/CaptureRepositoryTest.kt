/*
 * Tests CaptureRepository rules over a fresh TemporaryFolder root: revision and receipt checks on
 * save, size and count limits on import, and recovery from a damaged metadata file. It also tests
 * the order, pause and cancel rules of DocumentImportQueue, and shows that a SessionCipher seal
 * opens only for the origin it was made for.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.refuses
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CaptureRepositoryTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Small CaptureLimits let the import test reach each cap with a few bytes.
     */
    private fun repository(limits: CaptureLimits = CaptureLimits()) = CaptureRepository(folder.root, limits)
    private fun CaptureRepository.import(id: String, bytes: ByteArray, mime: String = "image/jpeg") =
        importMedia(id, "a.jpg", mime, "overview", bytes.inputStream(), 1)

    @Test fun saveRevisionRules() {
        val repo = repository()
        val project = CaptureProject.create()
        val first = repo.save(project)
        // Saving identical content at the same revision again is accepted and gives an equal
        // result.
        assertEquals(first, repo.save(project))
        refuses("同一修订版本不能覆盖不同内容，请先提高revision") { repo.save(project.copy(title = "新")) }
        repo.save(project.copy(title = "新", revision = 3))
        refuses("本机已有更新版本，请重新打开采集") { repo.save(project.copy(revision = 2)) }
        refuses("本地编辑不能声明电脑已接收") { repo.save(project.copy(revision = 4, status = "received")) }
        val file = repo.import(project.id, byteArrayOf(1, 2, 3)).project
        // After import, role and note may change at a higher revision, but the file name may not.
        repo.save(file.copy(revision = 5, files = file.files.map { it.copy(role = "detail", note = "注") }))
        refuses("原件信息不能直接替换，请重新导入") { repo.save(file.copy(revision = 6, files = file.files.map { it.copy(name = "b.jpg") })) }
        // A project that was never saved cannot arrive already carrying files.
        refuses("新建采集请先保存信息，再导入原文件") { repo.save(CaptureProject.create().copy(files = file.files)) }
    }

    @Test fun importLimitsAndEmptyFiles() {
        // The cap is 4 bytes per file, 6 bytes per project and 2 files. The refusal messages keep
        // their fixed 512MB/2GB wording whatever the limits are.
        val repo = repository(CaptureLimits(maxFileBytes = 4, maxProjectBytes = 6, maxFiles = 2))
        val id = repo.save(CaptureProject.create()).project.id
        refuses("原文件为空，请重新采集") { repo.import(id, ByteArray(0)) }
        refuses("影像格式或用途无效") { repo.import(id, ByteArray(1), "image/gif") }
        refuses("文件超过512MB或采集合计超过2GB，请分段采集") { repo.import(id, ByteArray(5)) }
        val saved = repo.import(id, ByteArray(4) { 7 }).project.files.single()
        assertEquals(MessageDigest.getInstance("SHA-256").digest(ByteArray(4) { 7 }).hex(), saved.sha256)
        // The first file holds 4 bytes, and 4 + 3 = 7 exceeds the 6-byte total.
        refuses("文件超过512MB或采集合计超过2GB，请分段采集") { repo.import(id, ByteArray(3)) }
        repo.import(id, ByteArray(2))
        // 4 + 2 = 6 fills the total exactly. The next import reports the file-count refusal,
        // though 7 bytes would also exceed the total.
        refuses("文件数量达到上限，请新建采集") { repo.import(id, ByteArray(1)) }
        // Refused imports leave no .bin file behind; only the two accepted ones exist.
        assertEquals(2, folder.root.resolve(id).list()!!.count { it.endsWith(".bin") })
    }

    @Test fun damagedIndexBecomesWarning() {
        val repo = repository()
        val older = repo.save(CaptureProject.create().copy(createdAt = "2026-01-01T00:00:00.000Z")).project
        val newer = repo.save(CaptureProject.create()).project
        val broken = repo.save(CaptureProject.create()).project
        File(folder.root, "${broken.id}/metadata.json").writeText("{")
        // The listing is newest first and skips the project whose metadata is no longer valid
        // JSON. That project shows up only as a recovery warning naming its id.
        assertEquals(listOf(newer, older), repo.list().map { it.project })
        assertEquals(1, repo.recoveryWarnings.size)
        assertTrue(repo.recoveryWarnings.single().contains(broken.id))
    }

    @Test fun receiptMustMatch() {
        val repo = repository()
        val id = repo.save(CaptureProject.create()).project.id
        val project = repo.import(id, byteArrayOf(1, 2)).project
        // A valid receipt is marked received, has a receipt time, and has every offset equal to
        // its file's size.
        val good = project.copy(status = "received", receivedAt = "2026-12-01T00:00:00.000Z",
            files = project.files.map { it.copy(offset = it.size) })
        refuses("电脑回执与当前采集版本不符，请继续上传核对") { repo.saveReceipt(id, good.copy(title = "别的")) }
        refuses("电脑尚未确认完整原件或原件校验不符") { repo.saveReceipt(id, good.copy(files = project.files.map { it.copy(offset = 1) })) }
        refuses("电脑尚未确认完整原件或原件校验不符") { repo.saveReceipt(id, good.copy(files = good.files.map { it.copy(sha256 = "0".repeat(64)) })) }
        // None of the three refused receipts changed the stored project.
        assertFalse(repo.load(id).isReceived)
        assertTrue(repo.saveReceipt(id, good).isReceived)
    }

    @Test fun documentQueueOrderPauseAndCancel() {
        var stored: String? = null
        // The queue reads and writes its state through the two lambdas, so the stored string shows
        // what it persisted.
        val queue = DocumentImportQueue({ stored }, { stored = it })
        val pending = PendingDocumentImport(UUID.randomUUID().toString(), "detail", false, listOf("content://d/1", "content://d/2"))
        queue.save(pending)
        // While busy, next yields nothing, even though work is pending.
        assertNull(queue.next(busy = true))
        // Advancing must name the URI at the head of the queue.
        refuses("待导入文件顺序已改变") { queue.advance("content://d/2") }
        queue.advance("content://d/1")
        assertEquals(listOf("content://d/2"), queue.next(busy = false)!!.uris)
        queue.pause()
        assertNull(queue.next(busy = false))
        queue.resume()
        assertEquals(pending.copy(uris = listOf("content://d/2")), queue.next(busy = false))
        assertThrows(IllegalStateException::class.java) { queue.cancel(busy = true) }
        assertEquals(listOf("content://d/2"), queue.cancel(busy = false))
        // Cancelling while idle returns the URIs still pending and clears the stored state.
        assertNull(stored)
        // Only content URIs are accepted; a file URI is refused.
        refuses("待导入文件地址无效") { queue.save(pending.copy(uris = listOf("file:///sdcard/a.jpg"))) }
    }

    @Test fun sealedSessionOpensOnlyForItsOrigin() {
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val sealed = SessionCipher.seal("platform_session=x", "https://a.example", key)
        assertEquals("platform_session=x", SessionCipher.open(sealed, "https://a.example", key))
        // The origin is bound into the sealed value, so opening it under another origin throws.
        assertThrows(Exception::class.java) { SessionCipher.open(sealed, "https://b.example", key) }
    }
}
