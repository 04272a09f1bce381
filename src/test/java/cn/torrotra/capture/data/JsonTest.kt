/*
 * Tests the strict JSON codecs and the parsing helpers in the data package. It checks round trips
 * and type refusals for projects, ordering, status and id rules for guide plans and caches, HTTPS
 * origin parsing and endpoint mapping, and decoding of the update feed with APK identity checks.
 * Plan cases start from the shared PLAN text and edit a parsed copy.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.GuideBinding
import cn.torrotra.capture.domain.GuideCache
import cn.torrotra.capture.domain.Marker
import cn.torrotra.capture.domain.Measurement
import cn.torrotra.capture.domain.MediaFile
import cn.torrotra.capture.domain.refuses
import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Read from a path relative to the working directory when the file is loaded. It is top-level, so
 * other tests in the package can use it too.
 */
val PLAN = File("stubs/host/guide-plan.json").readText()

class JsonTest {
    // Parses a fresh copy of PLAN, applies the edit and serializes it again, so edits never leak
    // between cases.
    private fun planWith(edit: JSONObject.() -> Unit) = JSONObject(PLAN).apply(edit).toString()
    private fun task(root: JSONObject, index: Int) = root.getJSONArray("tasks").getJSONObject(index)

    @Test fun projectRoundTripIsStrict() {
        val a = Marker(label = "A1", location = "东墙")
        val b = Marker(label = "A2", location = "西墙")
        // The second measurement has no distance, so the round trip must keep an absent distance.
        val project = CaptureProject.create().copy(revision = 3, markers = listOf(a, b),
            measurements = listOf(Measurement(from = a.id, to = b.id, distanceMm = 1250.5), Measurement(from = b.id, to = a.id)),
            files = listOf(MediaFile(UUID.randomUUID().toString(), "a.jpg", "image/jpeg", 9, 5, "detail", "注", 4, "a".repeat(64))))
        val json = ProjectJson.encode(project)
        assertEquals(project, ProjectJson.decode(json))
        fun broken(edit: JSONObject.() -> Unit) =
            assertThrows(IllegalArgumentException::class.java) { ProjectJson.decode(JSONObject(json).apply(edit).toString()) }
        broken { put("revision", "3") }
        broken { put("revision", 3.5) }
        broken { put("title", 7) }
        broken { getJSONArray("measurements").getJSONObject(0).put("distanceMm", "1250") }
        // A missing key is refused even for a text field like notes.
        broken { remove("notes") }
    }

    @Test fun guidePlanOrderStatusAndIds() {
        val plan = GuideJson.decode(PLAN)
        assertEquals(plan.tasks[0], plan.currentTask())
        assertEquals(plan, GuideJson.decode(GuideJson.encode(plan)))
        // The current task must be the first task that is not accepted. Pointing at task 1 while
        // task 0 is still open is refused.
        refuses("引导当前任务顺序无效") { GuideJson.decode(planWith { put("currentTaskId", task(this, 1).getString("id")) }) }
        val second = GuideJson.decode(planWith { task(this, 0).put("status", "accepted"); put("currentTaskId", task(this, 1).getString("id")) })
        assertEquals(second.tasks[1], second.currentTask())
        // Both tasks are accepted, but currentTaskId still names task 0, which is no longer the
        // first open task.
        refuses("引导当前任务顺序无效") { GuideJson.decode(planWith { task(this, 0).put("status", "accepted"); task(this, 1).put("status", "accepted") }) }
        refuses("引导状态无效") { GuideJson.decode(planWith { task(this, 0).put("status", "done") }) }
        // Giving task 1 the id of task 0 is refused as an index error.
        refuses("引导任务索引无效") { GuideJson.decode(planWith { task(this, 1).put("id", task(this, 0).getString("id")) }) }
        refuses("引导步骤重复") { GuideJson.decode(planWith { task(this, 0).getJSONArray("checks").put(task(this, 0).getJSONArray("checks").get(0)) }) }
    }

    @Test fun guideCacheBindings() {
        val plan = GuideJson.decode(PLAN)
        val project = UUID.randomUUID().toString()
        val one = GuideBinding(plan.tasks[0].id, project, setOf("overview-photo"), setOf("pipes-visible"))
        val cache = GuideCache(plan, mapOf(one.taskId to one))
        assertEquals(cache, GuideJson.decodeCache(GuideJson.encodeCache(cache)))
        val unknown = GuideCache(plan, mapOf("x" to one.copy(taskId = UUID.randomUUID().toString())))
        refuses("引导绑定任务不存在") { GuideJson.decodeCache(GuideJson.encodeCache(unknown)) }
        // The two bindings point at different existing tasks but share one project id. Decoding
        // refuses this as a repeated binding.
        val repeated = GuideCache(plan, mapOf(one.taskId to one, "y" to one.copy(taskId = plan.tasks[1].id)))
        refuses("引导绑定重复") { GuideJson.decodeCache(GuideJson.encodeCache(repeated)) }
    }

    @Test fun originsAndEndpoints() {
        // Surrounding spaces are trimmed, and the uppercase scheme and host come back lowercase,
        // with the port kept.
        assertEquals("https://pc.example:8443", httpsOrigin(" HTTPS://PC.Example:8443 "))
        listOf("http://pc.example", "https://pc.example/path", "https://u@pc.example", "https://pc.example?q=1").forEach {
            refuses("请填写仅含HTTPS域名和端口的入口，不含账号、路径或查询参数") { httpsOrigin(it) }
        }
        // A space inside the host is a format error, not the account/path/query refusal.
        refuses("HTTPS入口格式无效") { httpsOrigin("https://pc example") }
        // Both the legacy origin and the bare-address origin map to PUBLIC_ORIGIN.
        assertEquals(CaptureEndpoint.PUBLIC_ORIGIN, CaptureEndpoint.preferred(CaptureEndpoint.LEGACY_ORIGIN))
        assertEquals(CaptureEndpoint.PUBLIC_ORIGIN, CaptureEndpoint.preferred("https://203.0.113.10:443"))
        // The mapping runs the other way for storage, so data stays keyed under the legacy origin.
        // Any other origin passes through unchanged.
        assertEquals(CaptureEndpoint.LEGACY_ORIGIN, CaptureEndpoint.storageOrigin(CaptureEndpoint.PUBLIC_ORIGIN))
        assertEquals("https://pc.example:8443", CaptureEndpoint.storageOrigin("https://pc.example:8443"))
        // Under the legacy origin, API paths gain the /0015 prefix; other origins get the path as
        // given.
        assertEquals("https://203.0.113.10/0015/api/x", CaptureEndpoint.apiUrl(CaptureEndpoint.LEGACY_ORIGIN, "/api/x"))
        assertEquals("https://pc.example/api/x", CaptureEndpoint.apiUrl("https://pc.example", "/api/x"))
        // A path containing .. is refused rather than normalized.
        refuses("采集接口路径无效") { CaptureEndpoint.apiUrl("https://pc.example", "/api/../admin") }
    }

    @Test fun updateFeedAndPackageIdentity() {
        val feed = "https://pc.example/0015/downloads/capture-update.json"
        val raw = JSONObject().put("schema", 1).put("applicationId", "cn.torrotra.capture").put("versionCode", 8)
            .put("versionName", "1.3.3").put("minSdk", 26).put("apk", "0015-capture-v1.3.3.apk").put("bytes", 10)
            .put("sha256", "b".repeat(64)).put("notes", "修复")
        val release = UpdateRelease.decode(raw.toString(), feed)
        // The apk name resolves against the feed's directory.
        assertEquals("https://pc.example/0015/downloads/0015-capture-v1.3.3.apk", release.url)
        // The release declares versionCode 8 and minSdk 26. It is available for 7 with 26, not for
        // 8 with 34.
        assertEquals(true to false, release.isAvailable(7, 26) to release.isAvailable(8, 34))
        // The apk name must match the one the release expects; another name is refused.
        refuses("更新文件名无效") { UpdateRelease.decode(JSONObject(raw.toString()).put("apk", "other.apk").toString(), feed) }
        // The refusal names the field whose type is wrong.
        refuses("更新信息格式错误：versionCode") { UpdateRelease.decode(JSONObject(raw.toString()).put("versionCode", "8").toString(), feed) }
        refuses("更新服务地址无效") { UpdateRelease.decode(raw.toString(), "http://pc.example/feed.json") }
        val installed = UpdateApkIdentity("cn.torrotra.capture", 7, setOf("s"))
        // Arguments are the release, the installed identity and the candidate APK. Same id, same
        // signers and the release's versionCode pass.
        validateUpdateApk(release, installed, installed.copy(versionCode = 8))
        refuses("更新包签名不符，不能覆盖本机应用") { validateUpdateApk(release, installed, installed.copy(versionCode = 8, signers = setOf("t"))) }
        // Equal but empty signer sets are still refused.
        refuses("更新包签名不符，不能覆盖本机应用") { validateUpdateApk(release, installed.copy(signers = emptySet()), installed.copy(versionCode = 8, signers = emptySet())) }
        // The candidate matches the release, but the installed app already has version 8, so it is
        // refused.
        refuses("更新包版本不符") { validateUpdateApk(release, installed.copy(versionCode = 8), installed.copy(versionCode = 8)) }
        refuses("更新包应用身份不符") { validateUpdateApk(release, installed, installed.copy("other", 8)) }
    }
}
