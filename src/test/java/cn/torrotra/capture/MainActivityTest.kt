/*
 * Robolectric tests drive MainActivity through its real views, finding buttons and fields by text
 * and clicking them. Because work() runs on real pool threads, settle() keeps idling the main
 * looper until a condition holds, failing after 20 seconds. HostRule provides the server the app
 * connects to, with its origin, guide plan and review hooks. Camera results are faked by writing
 * bytes to the EXTRA_OUTPUT URI and delivering the result through the activity shadow, and picked
 * documents come from the Documents provider.
 */
package cn.torrotra.capture

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import cn.torrotra.capture.data.CaptureApi
import cn.torrotra.capture.data.CaptureRepository
import cn.torrotra.capture.data.SessionVault
import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.host.Host
import cn.torrotra.capture.host.HostRule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the documents provider: another app's photos, each with a name and a time. */
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * Returns one row per URI: the name is the last path segment plus ".jpg", and every document
     * gets the same fixed modification time.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED)).apply { addRow(arrayOf<Any>("${uri.lastPathSegment}.jpg", 1_700_000_000_000L)) }
    /**
     * Each document's content is its own URI string, written to a temporary file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("doc", ".jpg").apply { writeBytes(uri.toString().toByteArray()) }, ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val host = HostRule()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * A fresh repository over the activity's captures directory, so assertions read what the
     * activity wrote to disk.
     */
    private val repository get() = CaptureRepository(File(activity.filesDir, "captures"))

    private fun start() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    /**
     * Flattens the view tree in pre-order, starting from the window's decor view.
     */
    private fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    /**
     * Matches a substring, and only in visible TextViews, so buttons count too.
     */
    private fun shown(text: String) = views().any { it is TextView && it.isShown && text in it.text }
    /**
     * Idling runs the posted runOnUiThread callbacks; the short sleep gives worker threads time to
     * finish. On timeout, the error message lists every visible text.
     */
    private fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out on: " + views().filterIsInstance<TextView>().joinToString(" | ") { it.text } }
            Thread.sleep(20)
        }
    }
    /**
     * Requires an exact, enabled, shown button, so click() also waits for a button to become
     * enabled.
     */
    private fun button(text: String) = views().firstOrNull { it is Button && it.text == text && it.isEnabled && it.isShown }
    private fun click(text: String) { settle { button(text) != null }; button(text)!!.performClick(); settle() }
    private fun field(hint: String) = views().filterIsInstance<EditText>().firstOrNull { it.hint == hint && it.isShown }
    private fun type(hint: String, value: String) { settle { field(hint) != null }; field(hint)!!.setText(value) }
    private fun waitFor(text: String) = settle { shown(text) }
    /**
     * Logs in with a separate CaptureApi that shares the activity's SessionVault, so the activity
     * then sees an active session.
     */
    private fun login() = CaptureApi(host.server.origin, SessionVault(activity)).login(Host.USERNAME, Host.PASSWORD)
    /**
     * Waits for the project screen's save button. single() assumes this is the only capture
     * stored.
     */
    private fun newCapture(): CaptureProject {
        click("本机"); click("新建采集"); waitFor("保存")
        return repository.list().single().project
    }

    @Test fun opensOnSavedScreen() {
        start()
        waitFor("引导任务")
        click("本机"); waitFor("本机还没有采集")
        // After recreation, the saved screen name brings back the home screen.
        controller.recreate(); settle()
        waitFor("本机还没有采集")
    }

    @Test fun connectionRefusesBadEntryThenLogsInAndOut() {
        start(); click("连接"); waitFor("登录状态：未登录")
        // A plain-HTTP entry is refused with the endpoint message; a padded HTTPS origin is then
        // saved in its trimmed form.
        type("电脑HTTPS入口", "http://pc.example"); click("保存入口")
        waitFor("请填写仅含HTTPS域名和端口的入口，不含账号、路径或查询参数")
        type("电脑HTTPS入口", " ${host.server.origin} "); click("保存入口")
        assertEquals(host.server.origin, activity.getSharedPreferences("capture", Activity.MODE_PRIVATE).getString("origin", null))
        type("密码", Host.PASSWORD); click("登录"); waitFor("请填写电脑账号和密码")
        type("电脑账号", Host.USERNAME); type("密码", Host.PASSWORD); click("登录")
        waitFor("登录状态：已登录 ${host.server.origin}")
        click("退出登录"); waitFor("登录状态：未登录")
    }

    @Test fun homeListsCapturesAndWarnings() {
        start()
        val project = newCapture()
        val broken = repository.save(CaptureProject.create()).project
        // A truncated metadata file must produce a recovery warning on home while the good capture
        // is still listed.
        File(activity.filesDir, "captures/${broken.id}/metadata.json").writeText("{")
        click("本机"); waitFor("厂房一影像采集 · 0个文件 · 电脑未确认")
        assertTrue(shown("采集 ${broken.id} 的索引不完整或损坏"))
        click("厂房一影像采集 · 0个文件 · 电脑未确认"); waitFor("第1版")
        assertEquals(project.id, repository.load(project.id).project.id)
    }

    @Test fun projectEditsAndBoundCaptureIsReadOnly() {
        start()
        val project = newCapture()
        type("采集名称", "热水器间"); type("备注", "北侧"); click("保存"); waitFor("已保存第2版")
        assertEquals(listOf("热水器间", "北侧", 2L), repository.load(project.id).project.let { listOf(it.title, it.notes, it.revision) })
        // A 201-character title is refused when saving.
        type("采集名称", "x".repeat(201)); click("保存"); waitFor("文字过长或包含无效字符")
        val guides = cn.torrotra.capture.data.GuidedCaptureRepository(File(activity.filesDir, "guides"), host.server.origin)
        guides.savePlan(host.server.plan)
        // Binding the project to a guide task makes its project screen read-only.
        guides.saveBinding(cn.torrotra.capture.domain.GuideBinding(host.server.plan.tasks[0].id, project.id))
        click("本机"); click("热水器间 · 0个文件 · 电脑未确认"); waitFor("此采集属于引导任务")
        assertFalse(shown("添加基准点"))
    }

    @Test fun markersAndMeasurements() {
        start()
        val project = newCapture()
        type("基准点编号", "A1"); type("固定位置", "东墙柱脚"); click("添加基准点"); waitFor("A1 · 东墙柱脚")
        type("基准点编号", "A2"); type("固定位置", "西墙柱脚"); click("添加基准点"); waitFor("A2 · 西墙柱脚")
        // Non-numeric text is refused; the first measurement defaults to A1 as from and A2 as to,
        // with the control role.
        type("实测距离（毫米），未测量请留空", "十米"); click("添加测距")
        waitFor("请填写大于0且不超过1000000的实测毫米值；未测量请留空")
        type("实测距离（毫米），未测量请留空", "1250.5"); click("添加测距"); waitFor("A1 → A2 · 控制 · 1250.5 毫米")
        val saved = repository.load(project.id).project
        assertEquals(1250.5, saved.measurements.single().distanceMm!!, 0.0)
        assertEquals(saved.markers.map { it.id }, saved.measurements.single().let { listOf(it.from, it.to) })
    }

    private fun cameraIntent(): Intent = shadowOf(activity).nextStartedActivityForResult.intent

    @Test fun cameraPhotoIsImported() {
        start()
        val project = newCapture()
        // Selects the detail role on the capture-role chooser, the last chooser on this new
        // project's screen.
        views().filterIsInstance<android.widget.RadioButton>().last { it.text == "细节" }.performClick()
        click("拍照")
        val intent = cameraIntent()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // A second camera launch while the first is pending is refused.
        click("录像"); waitFor("上一次拍摄仍在导入，请稍候")
        val output = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(output)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())
        waitFor("已导入拍摄的照片")
        val file = repository.load(project.id).project.files.single()
        assertEquals(listOf("image/jpeg", "detail", 3L), listOf(file.type, file.role, file.size))
        // The staging file must be gone after import.
        assertFalse(File(activity.cacheDir, "camera/${file.name}").exists())
    }

    @Test fun documentsWaitForCameraThenImportInOrder() {
        Robolectric.setupContentProvider(Documents::class.java, "test.documents")
        start()
        val project = newCapture()
        click("拍照")
        val camera = cameraIntent()
        // The camera is still pending, so the picked documents are queued but not imported.
        click("从手机文件导入")
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        val chosen = Intent().apply {
            clipData = ClipData.newRawUri("", Uri.parse("content://test.documents/one")).apply { addItem(ClipData.Item(Uri.parse("content://test.documents/two"))) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, chosen)
        settle()
        assertEquals(0, repository.load(project.id).project.files.size)
        // Cancelling the camera releases the lock, and both documents then import in pick order
        // and clear the stored queue.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null)
        settle { repository.load(project.id).project.files.size == 2 }
        assertEquals(listOf("one.jpg", "two.jpg"), repository.load(project.id).project.files.map { it.name })
        assertEquals(1_700_000_000_000L, repository.load(project.id).project.files[0].lastModified)
        assertEquals(null, activity.getSharedPreferences("capture", Activity.MODE_PRIVATE).getString("document-import", null))
    }

    @Test fun uploadNeedsLoginThenIsReceived() {
        start()
        val project = newCapture()
        // A 3 MiB file gives the upload real data to send.
        repository.importMedia(project.id, "a.jpg", "image/jpeg", "overview", ByteArray(3 * 1024 * 1024).inputStream(), 0)
        click("本机"); click("厂房一影像采集 · 1个文件 · 电脑未确认")
        click("上传到电脑"); waitFor("请先登录电脑接收端，资料已保存在本机")
        login()
        // The received capture shows revision 2.
        click("上传到电脑"); waitFor("第2版 · 电脑已确认接收")
        assertTrue(repository.load(project.id).isReceived)
        click("本机"); waitFor("厂房一影像采集 · 1个文件 · 电脑已确认接收")
    }

    /**
     * Shoots through the given button and waits until the step counts one file.
     */
    private fun shoot(button: String) {
        click(button)
        val intent = cameraIntent()
        activity.contentResolver.openOutputStream(intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(byteArrayOf(7, 8, 9)) }
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())
        waitFor("已有 1 / 1")
    }

    @Test fun guidedTaskFromDownloadToSubmission() {
        start(); login()
        waitFor("本机还没有引导任务")
        click("从电脑下载引导任务"); waitFor("1号热水器铭牌与管路")
        click("开始此任务"); waitFor("第1/2步：热水器正面全景照片")
        shoot("拍照"); click("确认此步"); waitFor("第2/2步：管路接口环绕视频")
        shoot("录像"); click("确认此步"); waitFor("拍完自检")
        val submit = views().first { it is Button && it.text == "上传并提交" }
        assertFalse(submit.isEnabled)
        click("铭牌文字清晰可读"); click("进出水管接口完整入镜")
        // Reviewing another task changes the plan, so the first submit returns a refreshed plan
        // and the second one goes through.
        host.server.review(host.server.plan.tasks[1].id, accepted = true)
        click("上传并提交"); waitFor("提交状态已刷新：引导计划已更新，请刷新。请按当前任务继续。")
        click("上传并提交"); waitFor("状态：已提交，等待电脑审核")
        val task = host.server.plan.tasks[0]
        assertEquals("submitted", task.status)
        assertEquals(repository.load(task.submission!!.projectId).project.revision, task.submission!!.projectRevision)
        // A rejection with feedback, once downloaded, sends the task back to its first step.
        host.server.review(task.id, accepted = false, feedback = "铭牌反光，请重拍")
        click("从电脑下载引导任务"); waitFor("电脑反馈：铭牌反光，请重拍")
        assertTrue(shown("第1/2步：热水器正面全景照片"))
    }

    @Test fun stepPicturesOpenAndEnlarge() {
        start(); login()
        click("从电脑下载引导任务"); click("开始此任务"); waitFor("按这张清单拍")
        assertTrue(shown("1. 站在热水器正前方两米处"))
        assertFalse(shown("正面拍摄位置"))
        click("看位置参考图"); assertTrue(shown("正面拍摄位置"))
        click("放大这张图")
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Switching screens must close the enlarged picture's dialog.
        click("本机")
        assertFalse(dialog.isShowing)
    }

    @Test fun updateIsVerifiedAndHandedToInstaller() {
        start(); Host.device(activity)
        // Host.device sets the activity up so the home screen offers the published update.
        click("本机"); waitFor("发现 1.3.3 · 上传更稳定")
        click("下载更新 1.3.3"); waitFor("新版已下载并校验")
        click("安装新版 1.3.3")
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", installer.action to installer.type)
        assertEquals("content://cn.torrotra.capture.files/updates/${Host.APK}", installer.data.toString())
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val sent = activity.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes() }
        assertTrue(sent.contentEquals(File(Host.updates, Host.APK).readBytes()))
    }

    @Test fun packageWithOtherDigestIsNotOffered() {
        // Publishing a digest that does not match the package makes the download fail its check,
        // so no install button is offered.
        Host.publish("0".repeat(64))
        start(); Host.device(activity)
        click("本机"); click("下载更新 1.3.3")
        waitFor("更新未完成：更新包不完整或校验失败，请重新下载")
        assertEquals(null, button("安装新版 1.3.3"))
    }
}
