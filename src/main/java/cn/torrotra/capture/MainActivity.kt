/*
 * Builds every screen of the app in code inside one scrolling vertical column, and rebuilds it
 * through show() whenever the screen or its data changes. Disk and network calls go through
 * work(), which runs them on a thread pool and hands the result or error message back on the UI
 * thread. Camera shots are written to a staging file and imported when onActivityResult arrives.
 * Picked documents are stored in a persistent DocumentImportQueue and imported one URI at a time
 * by runImports, which waits while the camera owner is running. The importing, uploading and
 * owner.running flags keep imports and uploads single-flight and block the update installer, and
 * only the screen name and open project id are kept across recreation.
 */
package cn.torrotra.capture

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.FileProvider

import cn.torrotra.capture.data.CaptureApi
import cn.torrotra.capture.data.CaptureEndpoint
import cn.torrotra.capture.data.CaptureRepository
import cn.torrotra.capture.data.CaptureUploader
import cn.torrotra.capture.data.DocumentImportQueue
import cn.torrotra.capture.data.GuideSubmitError
import cn.torrotra.capture.data.GuideVisualCatalog
import cn.torrotra.capture.data.GuidedCaptureRepository
import cn.torrotra.capture.data.LocalCapture
import cn.torrotra.capture.data.PendingDocumentImport
import cn.torrotra.capture.data.SessionVault
import cn.torrotra.capture.domain.CaptureProject
import cn.torrotra.capture.domain.GuideBinding
import cn.torrotra.capture.domain.GuideCache
import cn.torrotra.capture.domain.GuidedCapture
import cn.torrotra.capture.domain.Marker
import cn.torrotra.capture.domain.Measurement
import cn.torrotra.capture.ui.AppUpdateController
import cn.torrotra.capture.ui.CameraImportOwner
import cn.torrotra.capture.ui.CaptureInput
import cn.torrotra.capture.ui.GuideVisualPanel

import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The two request codes route results in onActivityResult; each value must stay distinct.
 */
private const val REQUEST_CAMERA = 1
private const val REQUEST_DOCUMENTS = 2

/**
 * The app's one screen host: guide, home, project and connection, built in code. Disk and network
 * work runs on the executor and comes back with runOnUiThread; an exception's message is shown.
 */
class MainActivity : Activity() {
    /**
     * Everything needed to import a camera result once it returns: the target project, the role,
     * the staging file, and whether it is a photo, which chooses both the extension and the MIME
     * type.
     */
    private class Shot(val projectId: String, val role: String, val file: File, val photo: Boolean)
    /**
     * Remembers where a document pick should go until its result arrives; guided is copied into
     * the queued PendingDocumentImport.
     */
    private class Pick(val projectId: String, val role: String, val guided: Boolean)

    /**
     * A cached pool lets listing, loading and a long upload run at the same time; onDestroy calls
     * shutdownNow on it.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Lazy because preferences need the attached context; this store holds the "origin" entry and
     * the "document-import" queue.
     */
    private val prefs by lazy { getSharedPreferences("capture", MODE_PRIVATE) }
    /**
     * The camera import lock: camera() claims it before launching, and the import's finally block
     * releases it. While it is running, queue.next is told busy and the update guard refuses.
     */
    private val owner = CameraImportOwner()
    /**
     * Shared with the uploader through AtomicBooleanGetter: the pause button sets it on the UI
     * thread, and upload() clears it before each new upload.
     */
    private val pauseFlag = AtomicBoolean(false)
    /**
     * Kept as one lambda instance so the same object can be passed to observe and remove. It hops
     * to the UI thread because owner.finish can be called from a worker.
     */
    private val cameraDone: () -> Unit = { runOnUiThread { if (!isDestroyed) runImports() } }
    /**
     * Keys are what files store as role, and labels are what users see. List order is the chooser
     * order, and a role not listed here prints as "null".
     */
    private val roles = listOf("overview" to "全景", "detail" to "细节", "marker" to "基准点")
    /**
     * Looked up by task.status; a status missing from this map is shown as "null".
     */
    private val statuses = mapOf("pending" to "待拍摄", "submitted" to "已提交，等待电脑审核", "needs-more" to "电脑要求补拍", "accepted" to "电脑已验收")
    /**
     * Parsed from the bundled asset on first use, on the UI thread, when a guide step first asks
     * for its visuals.
     */
    private val catalog by lazy { GuideVisualCatalog.parse(assets.open("guide-visuals.json").bufferedReader().use { it.readText() }) }
    private val panel by lazy { GuideVisualPanel(this) }
    /**
     * The guard lambda throws IllegalStateException with a message while an upload, a document
     * import or a camera import is running.
     */
    private val update by lazy {
        AppUpdateController(this) { check(!uploading && !importing && !owner.running) { "正在上传或导入资料，完成后再安装新版" } }
    }
    /**
     * Assigned in onCreate; api, uploader and guided are replaced whenever connect() runs.
     */
    private lateinit var repository: CaptureRepository
    private lateinit var vault: SessionVault
    private lateinit var api: CaptureApi
    private lateinit var uploader: CaptureUploader
    private lateinit var guided: GuidedCaptureRepository
    private lateinit var queue: DocumentImportQueue
    private lateinit var content: LinearLayout
    /**
     * The message line of the screen currently shown; it is null until the first show().
     */
    private var status: TextView? = null
    /**
     * Kept across rebuilds, so the last message reappears at the top of every newly built screen.
     */
    private var message = ""
    private var screen = "guide"
    private var projectId: String? = null
    /**
     * Held only in memory and never saved to the bundle. If a camera result arrives after
     * recreation, shot is null and the owner lock is just released.
     */
    private var shot: Shot? = null
    private var pick: Pick? = null
    /**
     * True while one document import is in flight; it keeps runImports to one import at a time.
     */
    private var importing = false
    private var uploading = false

    /**
     * Order matters here: repository and vault must exist before connect() uses them, and content
     * must exist before show(). The saved project id is restored before show() so the project
     * screen can open.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = CaptureRepository(File(filesDir, "captures"))
        vault = SessionVault(this)
        // A saved entry wins over the build's default origin.
        connect(prefs.getString("origin", null) ?: BuildConfig.CAPTURE_ORIGIN)
        // commit() writes synchronously, which fits because the queue is written from worker
        // threads; its state is on disk before the next step reads it.
        queue = DocumentImportQueue({ prefs.getString("document-import", null) }) { prefs.edit().putString("document-import", it).commit() }
        owner.observe(cameraDone)
        projectId = savedInstanceState?.getString("project")
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.rgb(237, 242, 238)); addView(content) })
        // GuidedCapture.startScreen picks the first screen from the saved name, or from null on a
        // fresh start.
        show(GuidedCapture.startScreen(savedInstanceState?.getString("screen")))
    }

    override fun onStart() {
        super.onStart()
        update.onStart()
        // Restarts imports left in the persisted queue, for example after the app was stopped
        // mid-batch.
        runImports()
    }

    override fun onStop() {
        update.onStop()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("screen", screen)
        outState.putString("project", projectId)
    }

    override fun onDestroy() {
        // Dismisses the panel's dialog first so it does not outlive the activity. Callbacks
        // already posted by work() bail out on isDestroyed.
        panel.dismiss()
        update.onDestroy()
        owner.remove(cameraDone)
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Rebuilds every object tied to the origin. Tasks already running keep the old instances they
     * captured.
     */
    private fun connect(origin: String) {
        api = CaptureApi(origin, vault)
        uploader = CaptureUploader(api, repository)
        guided = GuidedCaptureRepository(File(filesDir, "guides"), origin)
    }

    /**
     * runCatching keeps a failing task from escaping the pool thread. On the UI thread, after()
     * runs on success and on failure alike, before done. For example, runImports clears importing
     * in after(), so the runImports call made from done is not turned away.
     */
    private fun <T> work(task: () -> T, after: () -> Unit = {}, done: (T) -> Unit) {
        executor.execute {
            val result = runCatching(task)
            runOnUiThread {
                if (isDestroyed) return@runOnUiThread
                after()
                // Refreshed after every task because the flags the update guard reads may have
                // just changed.
                update.refreshControls()
                result.fold(done) { say(it.message ?: "操作未完成，请重试") }
            }
        }
    }

    private fun say(text: String) {
        message = text
        status?.text = text
    }

    private fun show(name: String) {
        // A restored or clicked "project" with no open project falls back to "home".
        screen = if (name == "project" && projectId == null) "home" else name
        // Closes any enlarged guide picture, so it does not stay over the next screen.
        panel.dismiss()
        content.removeAllViews()
        content.addView(LinearLayout(this).apply {
            listOf("guide" to "引导", "home" to "本机", "project" to "采集", "connection" to "连接").forEach { (target, label) ->
                addView(Button(this@MainActivity).apply {
                    // The current tab is disabled, and the project tab stays disabled until a
                    // project has been opened.
                    text = label; isAllCaps = false; isEnabled = target != screen && (target != "project" || projectId != null)
                    setOnClickListener { show(target) }
                })
            }
        })
        // Created right after the tab row, so the message sits above the screen body and shows the
        // kept message.
        status = text(message, 13f, color = Color.rgb(74, 100, 90))
        // "guide" and any unknown name both land on the guide screen.
        when (screen) {
            "home" -> home()
            "project" -> project()
            "connection" -> connection()
            else -> guide()
        }
    }

    /**
     * These helpers add the view to its parent and return it, so callers can keep it for reading
     * or adjusting later.
     */
    private fun text(value: String, size: Float = 15f, parent: LinearLayout = content, color: Int = Color.rgb(31, 65, 54)) =
        TextView(this).apply { text = value; textSize = size; setTextColor(color); setPadding(0, 8, 0, 8) }.also(parent::addView)

    private fun button(label: String, parent: LinearLayout = content, click: () -> Unit) =
        Button(this).apply { text = label; isAllCaps = false; setOnClickListener { click() } }.also(parent::addView)

    private fun field(hint: String, value: String, parent: LinearLayout = content) =
        EditText(this).apply { this.hint = hint; setText(value) }.also(parent::addView)

    /**
     * Adds an empty column right away, so content loaded later by work() appears at this spot and
     * not below later views.
     */
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(content::addView)

    /** A row of choices; the returned function reads the chosen key. */
    private fun chooser(options: List<Pair<String, String>>, selected: String, parent: LinearLayout = content): () -> String {
        val group = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        options.forEach { (key, label) ->
            group.addView(RadioButton(this).apply { id = View.generateViewId(); text = label; tag = key; isChecked = key == selected })
        }
        parent.addView(group)
        // Reads the checked button when called, so it picks up whatever the user selected after
        // the screen was built.
        return { group.findViewById<RadioButton>(group.checkedRadioButtonId)!!.tag as String }
    }

    private fun guide() {
        text("引导任务", 20f)
        // Saves the downloaded plan locally, then rebuilds the guide screen from it.
        button("从电脑下载引导任务") { work({ guided.savePlan(api.getGuide()) }) { say("已下载最新引导任务"); show("guide") } }
        val box = column()
        work({
            // Returns the cache paired with the project bound to the current task, or with null
            // when there is no current task or binding; it returns null when nothing is cached.
            guided.load()?.let { cache -> cache to cache.plan.currentTask()?.let { cache.bindings[it.id] }?.let { repository.load(it.projectId).project } }
        }) { found -> guideView(box, found?.first, found?.second) }
    }

    /**
     * Picks one view: no cache, all tasks done, a start button when unbound, the current capture
     * step, or, once every step is confirmed, the self-checks and the submit button.
     */
    private fun guideView(box: LinearLayout, cache: GuideCache?, project: CaptureProject?) {
        if (cache == null) return run { text("本机还没有引导任务，请连接电脑后下载", parent = box) }
        val task = cache.plan.currentTask() ?: return run { text("引导任务已全部完成", parent = box) }
        text(task.title, 20f, box)
        text("来源：${task.sourceLabel}\n位置：${task.zone} · ${task.floor}\n对象：${task.subject}\n原因：${task.reason}", parent = box)
        task.instructions.forEachIndexed { index, line -> text("${index + 1}. $line", parent = box) }
        text("状态：${statuses[task.status]}", parent = box)
        if (task.feedback.isNotBlank()) text("电脑反馈：${task.feedback}", parent = box, color = Color.rgb(160, 60, 30))
        val binding = cache.bindings[task.id]
        if (binding == null || project == null) return run {
            button("开始此任务", box) {
                // Creates the task's project, saves it, binds it to the task id, and reloads the
                // screen so the bound branch shows.
                work({ GuidedCapture.projectFor(task).also { repository.save(it); guided.saveBinding(GuideBinding(task.id, it.id)) } }) { show("guide") }
            }
        }
        // Reloads the binding from disk and does not reuse the captured one, so quick successive
        // checkbox changes build on the latest saved state. It fails with a message if the task's
        // binding is gone.
        fun rebind(change: (GuideBinding) -> GuideBinding) =
            work({ guided.saveBinding(change(checkNotNull(guided.load()?.bindings?.get(task.id)) { "引导任务已失效，请重新下载" })) }) { show("guide") }
        // The step index comes from the confirmed requirement ids. An index equal to
        // requirements.size means every step is confirmed.
        val step = GuidedCapture.step(task, project, binding.confirmed)
        if (step < task.requirements.size) {
            val requirement = task.requirements[step]
            val photo = requirement.kind == "photo"
            // For example, with minCount 1 and one matching file, count is 1 and the confirm
            // button appears.
            val count = GuidedCapture.count(requirement, project)
            text("第${step + 1}/${task.requirements.size}步：${requirement.title}", 17f, box)
            text("已有 $count / ${requirement.minCount} 个${if (photo) "照片" else "视频"}（${roles.toMap()[requirement.role]}）", parent = box)
            // Requirements with no catalog entry get no visual panel.
            catalog.step(task, requirement.id)?.let { panel.append(box, it, catalog.notice) }
            button(if (photo) "拍照" else "录像", box) { camera(project.id, requirement.role, photo) }
            button("从手机文件导入", box) { documents(project.id, requirement.role, guided = true) }
            if (count >= requirement.minCount) button("确认此步", box) { rebind { it.copy(confirmed = it.confirmed + requirement.id) } }
            return
        }
        text("拍完自检", 17f, box)
        task.checks.forEach { check ->
            box.addView(CheckBox(this).apply {
                text = check.label
                isChecked = check.id in binding.checks
                // Ticking adds the check id to the saved binding, and unticking removes it.
                setOnCheckedChangeListener { _, on -> rebind { if (on) it.copy(checks = it.checks + check.id) else it.copy(checks = it.checks - check.id) } }
            })
        }
        // Uploads first, then submits. A GuideSubmitError still carries a plan, which is saved
        // before the error is rethrown so its message is shown. after() rebuilds the guide screen
        // on success and failure alike, so the screen reflects the saved plan.
        button("上传并提交", box) {
            upload(project) {
                work({
                    try { api.submitGuide(task.id, cache.plan.revision, project.id, project.revision, task.checks.map { it.id }).also(guided::savePlan) }
                    catch (error: GuideSubmitError) { guided.savePlan(error.plan); throw error }
                }, after = { show("guide") }) { say("已提交，等待电脑审核") }
            }
        }.isEnabled = GuidedCapture.canSubmit(task, project, binding.confirmed, binding.checks)
    }

    private fun open(id: String) {
        projectId = id
        show("project")
    }

    private fun home() {
        text("本机采集", 20f)
        update.attach(content)
        // Saves a fresh project, then opens it.
        button("新建采集") { work({ repository.save(CaptureProject.create()) }) { open(it.project.id) } }
        val list = column()
        // The list and the recovery warnings are read in that order on the worker. Warnings are
        // drawn above the captures.
        work({ repository.list().let { it to repository.recoveryWarnings } }) { (captures, warnings) ->
            warnings.forEach { text(it, parent = list, color = Color.rgb(160, 60, 30)) }
            if (captures.isEmpty()) text("本机还没有采集", parent = list)
            captures.forEach { capture ->
                val project = capture.project
                button("${project.title} · ${project.files.size}个文件 · ${if (capture.isReceived) "电脑已确认接收" else "电脑未确认"}", list) { open(project.id) }
            }
        }
    }

    private fun project() {
        // Nothing is drawn when no project is open; show() already redirects that case to home.
        val id = projectId ?: return
        val box = column()
        // Also asks whether any guide binding points at this project, which makes the project
        // read-only here.
        work({ repository.load(id) to guided.isBoundAnywhere(id) }) { (local, bound) -> projectView(box, local, bound) }
    }

    private fun projectView(box: LinearLayout, local: LocalCapture, bound: Boolean) {
        val project = local.project
        text(project.title, 20f, box)
        text("第${project.revision}版 · ${if (local.isReceived) "电脑已确认接收" else "电脑尚未确认接收"}", 13f, box)
        // Captures bound to a guide only list their files; editing and shooting happen on the
        // guide screen.
        if (bound) {
            text("此采集属于引导任务，请在引导任务中继续拍摄和提交。", parent = box)
            project.files.forEach { text("${it.name} · ${it.type} · ${roles.toMap()[it.role]}", 13f, box) }
            return
        }
        val title = field("采集名称", project.title, box)
        val zone = field("区域", project.zone, box)
        val floor = field("楼层", project.floor, box)
        val subject = field("拍摄对象", project.subject, box)
        val notes = field("备注", project.notes, box)
        val files = project.files.map { file ->
            text("${file.name} · ${file.type} · ${file.size}字节", 13f, box)
            // Each file gets its own role chooser and note field; edited() reads them all back.
            Triple(file, chooser(roles, file.role, box), field("文件备注", file.note, box))
        }
        // Builds the saved copy from the current field contents and raises the revision by one,
        // for example from 1 to 2. Saving, adding a marker and adding a measurement all go through
        // it, so unsaved edits are stored too.
        fun edited() = project.copy(
            title = title.text.toString(), zone = zone.text.toString(), floor = floor.text.toString(),
            subject = subject.text.toString(), notes = notes.text.toString(),
            files = files.map { (file, role, note) -> file.copy(role = role(), note = note.text.toString()) },
            revision = project.revision + 1,
        )
        button("保存", box) { save(edited()) }

        text("基准点", 17f, box)
        project.markers.forEach { text("${it.label} · ${it.location}", parent = box) }
        val label = field("基准点编号", "", box)
        val location = field("固定位置", "", box)
        button("添加基准点", box) { save(edited().copy(markers = project.markers + Marker(label = label.text.toString(), location = location.text.toString()))) }
        text("测距", 17f, box)
        // Marker id to label, used both to show measurement endpoints and as the endpoint choices.
        val names = project.markers.associate { it.id to it.label }
        project.measurements.forEach {
            text("${names[it.from]} → ${names[it.to]} · ${if (it.role == "control") "控制" else "检核"} · ${it.distanceMm?.let { mm -> "$mm 毫米" } ?: "未测量"}", parent = box)
        }
        // Needs two markers; the choices start on the first marker as "from" and the second as
        // "to".
        if (project.markers.size >= 2) {
            val from = chooser(names.toList(), project.markers[0].id, box)
            val to = chooser(names.toList(), project.markers[1].id, box)
            val role = chooser(listOf("control" to "控制", "check" to "检核"), "control", box)
            val distance = field("实测距离（毫米），未测量请留空", "", box)
            button("添加测距", box) {
                // Text that CaptureInput.distance rejects shows its message and saves nothing.
                // Accepted text such as "1250.5" is stored as millimetres, and blank means not
                // measured.
                val millimetres = try { CaptureInput.distance(distance.text.toString()) } catch (error: IllegalArgumentException) {
                    return@button say(error.message.orEmpty())
                }
                save(edited().copy(measurements = project.measurements + Measurement(from = from(), to = to(), role = role(), distanceMm = millimetres)))
            }
        }

        text("拍摄与导入", 17f, box)
        // One role chooser is shared by the camera and import buttons and is read at click time.
        val role = chooser(roles, "overview", box)
        button("拍照", box) { camera(project.id, role(), photo = true) }
        button("录像", box) { camera(project.id, role(), photo = false) }
        button("从手机文件导入", box) { documents(project.id, role(), guided = false) }
        button("暂停导入", box) { work({ queue.pause() }) { say("已暂停导入") } }
        // After the queue resumes, runImports is called again to pick the next URI.
        button("继续导入", box) { work({ queue.resume() }) { runImports() } }
        // Passes whether an import is in flight. The result is the list of cancelled entries, and
        // its size is shown.
        button("取消导入", box) { work({ queue.cancel(importing) }) { say("已取消${it.size}个待导入文件") } }

        text("发送到电脑", 17f, box)
        button("上传到电脑", box) { upload(project) { show(screen) } }
        // Only sets the flag; the uploader decides when it stops.
        button("暂停上传", box) { pauseFlag.set(true) }
    }

    /**
     * Rebuilds the current screen after the save, and the message names the new revision.
     */
    private fun save(project: CaptureProject) =
        work({ repository.save(project) }) { say("已保存第${it.project.revision}版"); show(screen) }

    private fun camera(projectId: String, role: String, photo: Boolean) {
        // Only one camera capture at a time: the lock stays held until that capture has been
        // imported or abandoned.
        if (!owner.claim()) return say("上一次拍摄仍在导入，请稍候")
        // A random name in cache/camera keeps shots from clashing; the file is deleted after its
        // result is handled.
        val file = File(File(cacheDir, "camera").apply { mkdirs() }, "${UUID.randomUUID()}.${if (photo) "jpg" else "mp4"}")
        // The camera app writes through a FileProvider URI, so it is given write and read grants
        // on that URI.
        val intent = Intent(if (photo) MediaStore.ACTION_IMAGE_CAPTURE else MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.files", file))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivityForResult(intent, REQUEST_CAMERA)
            // shot is set only once the launch succeeds; if no camera app exists, the lock is
            // released at once.
            shot = Shot(projectId, role, file, photo)
        } catch (error: ActivityNotFoundException) {
            owner.finish()
            say("手机上没有可用的相机应用")
        }
    }

    private fun documents(projectId: String, role: String, guided: Boolean) {
        // Only one batch at a time: a stored queue must be finished or cancelled first.
        if (queue.load() != null) return say("上一批文件仍在导入，可继续、暂停或取消")
        pick = Pick(projectId, role, guided)
        // Open-document with multiple selection, limited to image and video MIME types.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*")).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), REQUEST_DOCUMENTS)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CAMERA) {
            // With no pending shot, for example after recreation, the lock is just released.
            val taken = shot ?: return owner.finish()
            shot = null
            work({
                try {
                    // A cancelled shot yields null, so nothing is imported and no message is
                    // shown.
                    if (resultCode != RESULT_OK) null
                    else taken.file.inputStream().use {
                        repository.importMedia(taken.projectId, taken.file.name, if (taken.photo) "image/jpeg" else "video/mp4", taken.role, it, taken.file.lastModified())
                    }
                } finally { taken.file.delete(); owner.finish() }
            }) { if (it != null) { say("已导入拍摄的${if (taken.photo) "照片" else "视频"}"); show(screen) } }
        }
        if (requestCode == REQUEST_DOCUMENTS) {
            val chosen = pick ?: return
            pick = null
            if (resultCode != RESULT_OK || data == null) return
            // Multiple picks arrive in clipData and a single pick in data.data; order is kept, and
            // the queue imports in that order.
            val uris = data.clipData?.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } } ?: listOfNotNull(data.data)
            if (uris.isEmpty()) return
            // Tries to keep read access so queued URIs can still be opened later; a refused grant
            // is ignored.
            uris.forEach { runCatching { contentResolver.takePersistableUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
            // The batch is saved to the queue before importing starts, so it survives a restart.
            work({ queue.save(PendingDocumentImport(chosen.projectId, chosen.role, chosen.guided, uris.map(Uri::toString))) }) { runImports() }
        }
    }

    /** Imports the queued documents one at a time, and waits while a camera import runs. */
    private fun runImports() {
        if (importing) return
        // queue.next gets busy while the camera runs and returns null when there is nothing to
        // import now; its IllegalArgumentException message is shown.
        val pending = try { queue.next(busy = owner.running) } catch (error: IllegalArgumentException) { return say(error.message.orEmpty()) } ?: return
        importing = true
        val uri = pending.uris.first()
        work({
            val source = Uri.parse(uri)
            // Display name and modification time come from the provider row when present;
            // otherwise the name falls back to the last path segment, then "document", and the
            // time to 0.
            var name = source.lastPathSegment ?: "document"
            var modified = 0L
            contentResolver.query(source, null, null, null, null)?.use { row ->
                if (row.moveToFirst()) {
                    row.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 && !row.isNull(it) }?.let { name = row.getString(it) }
                    row.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED).takeIf { it >= 0 && !row.isNull(it) }?.let { modified = row.getLong(it) }
                }
            }
            val type = contentResolver.getType(source).orEmpty()
            repository.importMedia(pending.projectId, name, type, pending.role, checkNotNull(contentResolver.openInputStream(source)) { "无法读取所选文件" }, modified)
            // The URI is dropped from the queue only after a successful import. A failed import
            // leaves it queued, shows the message, and stops the chain.
            queue.advance(uri)
            // The return value is the imported display name, which done() shows in its message.
            name
        }, after = { importing = false }) { name ->
            say("已导入 $name")
            show(screen)
            // Chains to the next URI. For picks one and two, this imports one, then two, and then
            // the queue reports nothing left.
            runImports()
        }
    }

    private fun upload(project: CaptureProject, then: (CaptureProject) -> Unit) {
        // Only one upload at a time.
        if (uploading) return say("正在上传，请稍候")
        uploading = true
        pauseFlag.set(false)
        work({
            uploader.upload(project, AtomicBooleanGetter(pauseFlag)) { sent, total ->
                runOnUiThread { if (uploading) say("正在上传 ${if (total > 0) sent * 100 / total else 100}%（$sent/$total 字节）") }
            }
        }, after = { uploading = false }) {
            say("电脑已确认接收")
            then(it)
        }
    }

    private fun connection() {
        text("电脑连接", 20f)
        val entry = field("电脑HTTPS入口", api.origin)
        button("保存入口") {
            try {
                // storageOrigin validates and normalises the typed entry, and
                // IllegalArgumentException carries the message shown. The new origin is saved and
                // connect() rebuilds the clients from it.
                val origin = CaptureEndpoint.storageOrigin(entry.text.toString())
                prefs.edit().putString("origin", origin).apply()
                connect(origin)
                say("已保存入口 ${api.origin}")
                show("connection")
            } catch (error: IllegalArgumentException) { say(error.message.orEmpty()) }
        }
        val username = field("电脑账号", "")
        val password = field("密码", "").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        button("登录") { work({ api.login(username.text.toString(), password.text.toString()) }) { say("已登录电脑接收端"); show("connection") } }
        button("退出登录") { work({ api.logout() }) { say("已退出登录"); show("connection") } }
        // A placeholder until authenticated() answers on the worker.
        val state = text("正在检查登录状态…")
        work({ api.authenticated() }) { state.text = if (it) "登录状态：已登录 ${api.origin}" else "登录状态：未登录" }
    }
}
