/*
 * Runs the in-app update flow for one activity. It polls a metadata feed, keeps the latest usable
 * release in shared preferences, downloads and checks the package, then hands it to the system
 * installer. Every network or file step goes through runTask, which runs one job at a time on a
 * single background thread and applies the result on the main thread, so the working flag gates
 * all buttons and re-checks. The host must forward its lifecycle: attach builds the widgets,
 * onStart starts polling and network watching, onStop pauses them and cancels a running job, and
 * onDestroy releases everything. render repaints the label and both buttons from the shared state
 * fields.
 */
package cn.torrotra.capture.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.FileProvider

import cn.torrotra.capture.BuildConfig
import cn.torrotra.capture.data.UpdateApkIdentity
import cn.torrotra.capture.data.UpdateHttp
import cn.torrotra.capture.data.UpdatePackageStore
import cn.torrotra.capture.data.UpdateRelease
import cn.torrotra.capture.data.validateUpdateApk

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Feed location from the build config; it is used both to fetch the feed and as the second
 * argument to UpdateRelease.decode for fetched and cached text.
 */
private val UPDATE_METADATA_URL = BuildConfig.UPDATE_FEED

// Interval between background update checks while in the foreground.
private const val UPDATE_RECHECK_MS = 15_000L

/**
 * prepareInstall runs before every install attempt; if it throws, the install stops and the
 * exception message is shown instead.
 */
internal class AppUpdateController(
    private val activity: Activity,
    private val prepareInstall: () -> Unit,
) {
    private val prefs = activity.getSharedPreferences("app-update", Activity.MODE_PRIVATE)
    private val store = UpdatePackageStore(File(activity.cacheDir, "updates"))
    private val http = UpdateHttp()
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)
    /**
     * A fresh flag is made at the start of each task, so a cancel request reaches only the job
     * that was running; the lambdas read this field each time they are called.
     */
    private var cancel = AtomicBoolean(false)
    /**
     * True from the start of runTask until its result is applied on the main thread; while it is
     * set, clicks are ignored and polling skips checks.
     */
    private var working = false
    private var downloading = false
    private var foreground = false
    private var watchingNetwork = false
    private var release: UpdateRelease? = null
    /**
     * True only when the store holds a verified package for the current release.
     */
    private var ready = false
    private var message = "当前版本 1.3.2"
    private var label: TextView? = null
    private var action: Button? = null
    private var later: Button? = null

    fun attach(parent: LinearLayout) {
        label = TextView(activity).apply {
            textSize = 12f
            setTextColor(Color.rgb(74, 100, 90))
        }
        action = Button(activity).apply {
            isAllCaps = false
            textSize = 13f
            setOnClickListener {
                // A known release moves the button from check to download to install; clicks are
                // ignored while any task runs.
                if (working) return@setOnClickListener
                when {
                    release == null -> check(manual = true)
                    ready -> confirmInstall()
                    else -> download()
                }
            }
        }
        later = Button(activity).apply {
            isAllCaps = false
            textSize = 13f
            // While a task runs this cancels it (render enables it only during downloads);
            // otherwise it forces a manual re-check.
            setOnClickListener { if (working) { cancel.set(true); message = "正在取消下载…" } else check(true); render() }
        }
        parent.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 4, 0, 12)
            addView(label)
            addView(LinearLayout(activity).apply { addView(action); addView(later) })
        })
        render()
    }

    fun onStart() {
        foreground = true
        // Removing first stops a repeated onStart from queuing two polling loops.
        handler.removeCallbacks(poll)
        handler.postDelayed(poll, UPDATE_RECHECK_MS)
        if (!watchingNetwork) {
            connectivity.registerDefaultNetworkCallback(networkCallback)
            watchingNetwork = true
        }
        if (!working) {
            val cached = prefs.getString("release", null)
            // On the first start a cached release is restored without waiting for the network;
            // refresh = true makes restore follow up with a live check.
            if (release == null && cached != null) restore(cached, refresh = true)
            else check(false)
        }
    }

    fun onStop() {
        foreground = false
        handler.removeCallbacks(poll)
        if (watchingNetwork) {
            connectivity.unregisterNetworkCallback(networkCallback)
            watchingNetwork = false
        }
        // This only raises the flag; the background job sees it through the cancel lambda passed
        // to the http calls.
        if (working) cancel.set(true)
    }

    fun onDestroy() {
        onStop()
        handler.removeCallbacksAndMessages(null)
        // shutdownNow interrupts the worker, and any result it still posts is dropped by the
        // isDestroyed check in runTask.
        executor.shutdownNow()
        label = null
        action = null
        later = null
    }

    fun refreshControls() = render()

    private val poll = object : Runnable {
        override fun run() {
            if (!foreground) return
            // The loop reschedules itself and stops only once foreground is false.
            if (!working) check(false)
            handler.postDelayed(this, UPDATE_RECHECK_MS)
        }
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The callback moves to the main thread because the state fields are only touched
            // there.
            handler.post { if (foreground && !working) check(false) }
        }
    }

    private fun render() {
        label?.text = message
        action?.text = when {
            working && downloading -> "正在下载…"
            working -> "正在检查…"
            ready -> "安装新版 ${release?.versionName}"
            release != null -> "下载更新 ${release?.versionName}"
            else -> "检查更新"
        }
        action?.isEnabled = !working
        later?.text = if (working) "取消" else "重新检查"
        // Cancel is enabled only during a download; a metadata check cannot be cancelled from
        // here.
        later?.isEnabled = !working || downloading
        later?.visibility = if (downloading || release != null) View.VISIBLE else View.GONE
    }

    private fun check(manual: Boolean) {
        if (manual) message = "正在检查新版…"
        runTask({
            // Runs on the worker thread. Releases rejected by isAvailable for this build's version
            // code and the device SDK become null, and the pair's second value records whether the
            // store already has a verified package.
            val found = UpdateRelease.decode(http.metadata(UPDATE_METADATA_URL) { cancel.get() }, UPDATE_METADATA_URL)
                .takeIf { it.isAvailable(BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT) }
            found?.let { it to (store.verified(it) != null) }
        }, { pair ->
            val found = pair?.first
            release = found
            ready = pair?.second == true
            // The raw feed text is saved so onStart can restore it offline; a null result clears
            // it.
            prefs.edit().let { if (found == null) it.remove("release") else it.putString("release", found.raw) }.apply()
            message = if (found == null) "已是最新版本 1.3.2 · 实时检查已开启"
            else "发现 ${found.versionName} · ${found.notes}"
        }) {
            Log.w("CaptureUpdate", "检查更新未成功", it)
            // On failure, release and ready keep their earlier values.
            message = if (ready) "新版已下载，可直接安装；联网后自动检查后续版本" else
                "暂时连不上更新服务，联网后会自动重试；本机资料保留"
        }
    }

    private fun restore(raw: String, refresh: Boolean) {
        runTask({
            // The cached entry is checked again against the current build, so one that no longer
            // passes isAvailable is discarded and removed from preferences.
            UpdateRelease.decode(raw, UPDATE_METADATA_URL)
                .takeIf { it.isAvailable(BuildConfig.VERSION_CODE.toLong(), Build.VERSION.SDK_INT) }
                ?.let { it to (store.verified(it) != null) }
        }, { found ->
            release = found?.first
            ready = found?.second == true
            if (found == null) prefs.edit().remove("release").apply()
            message = when {
                found == null -> "当前版本 1.3.2"
                ready -> "新版已下载，安装后保留本机资料"
                else -> "发现 ${found.first.versionName} · ${found.first.notes}"
            }
            // check can start here because runTask clears working before it calls ok.
            if ((found == null || refresh) && foreground) check(false)
        }) { prefs.edit().remove("release").apply(); message = "更新缓存已失效，请检查更新" }
    }

    private fun download() {
        val found = release ?: return
        downloading = true
        // The last reported percent, kept so the UI gets at most one post per whole percent; only
        // the worker thread changes it.
        var shown = -1
        message = "正在下载新版，原始采集资料保留在本机"
        // A package already verified in the store is reused instead of downloaded again; either
        // way verifyIdentity runs before the task succeeds.
        runTask({ verifyIdentity(found, store.verified(found) ?: http.download(found, store, { cancel.get() }) { loaded ->
            val percent = (loaded * 100 / found.bytes).toInt()
            // For example, 5_242_880 bytes loaded out of 10_485_760 gives 50, and that value is
            // posted only once.
            if (percent != shown) {
                shown = percent
                activity.runOnUiThread {
                    // The post can arrive after the task has ended, and this check keeps a stale
                    // percentage from overwriting the final message.
                    if (!activity.isDestroyed && working && downloading) {
                        message = "正在下载 ${found.versionName} · $percent%"
                        render()
                    }
                }
            }
        }) }, {
            ready = true
            message = "新版已下载并校验。点击安装，由手机系统确认"
        }) {
            ready = false
            // The cancel flag tells a user cancel apart from a failure; error text is cut to 120
            // characters.
            message = if (cancel.get()) "下载已取消，可重新下载；采集资料不受影响"
            else "更新未完成：${it.message.orEmpty().take(120)}"
        }
    }

    private fun confirmInstall() {
        if (!foreground) return
        // This is called here and again just before the installer starts, because background
        // verification runs in between.
        try { prepareInstall() } catch (e: Exception) {
            message = e.message ?: "请先完成当前采集操作"
            render()
            return
        }
        // Without permission to install packages, the user is sent to settings and has to click
        // install again after coming back.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("允许安装本应用的更新")
                .setMessage("请在接下来的系统设置中允许此应用安装更新，返回后点击“安装新版”。本机采集资料会保留。")
                .setNegativeButton("稍后", null)
                .setPositiveButton("打开设置") { _, _ ->
                    try {
                        activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                    } catch (e: Exception) {
                        message = "请到系统设置允许本应用安装更新，再返回重试"; render()
                    }
                }.show()
            return
        }
        val found = release ?: return
        // The stored file and its identity are checked again on every install attempt; a missing
        // file becomes an error.
        runTask({ store.verified(found)?.also { verifyIdentity(found, it) } ?: error("更新包已失效，请重新下载") }, { apk ->
            if (!foreground) return@runTask
            try {
                prepareInstall()
                // The authority must match a FileProvider declared for this package.
                val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
                activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The clip data and the read flag let the installer read the content URI.
                    clipData = ClipData.newRawUri("应用更新", uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                })
                message = "请在系统界面确认安装；取消后可再次点击安装新版"
            } catch (e: Exception) {
                message = e.message ?: "系统安装器暂不可用，请稍后重试"
            }
        }) { ready = false; message = it.message ?: "更新包校验失败，请重新下载" }
    }

    private fun verifyIdentity(found: UpdateRelease, file: File) {
        val manager = activity.packageManager
        // The identity holds the package name, the version code and the set of hex SHA-256 digests
        // of the signing certificates, using the API 28 fields where they exist.
        fun id(info: PackageInfo) = UpdateApkIdentity(
            info.packageName,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") info.signatures)
                .orEmpty().map { sig -> MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet(),
        )
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // The installed app and the downloaded archive are both checked against the release; an
        // archive the package manager cannot parse fails here first.
        validateUpdateApk(found, id(manager.getPackageInfo(activity.packageName, flags)),
            id(manager.getPackageArchiveInfo(file.absolutePath, flags) ?: throw IllegalArgumentException("无法识别更新安装包")))
    }

    private fun <T> runTask(work: () -> T, ok: (T) -> Unit, error: (Exception) -> Unit) {
        // The request is dropped silently when a task is already running or the activity is gone,
        // and neither callback runs.
        if (working || activity.isDestroyed) return
        working = true
        cancel = AtomicBoolean(false)
        render()
        executor.execute {
            val result = try {
                Result.success(work())
            } catch (e: Exception) {
                Result.failure(e)
            }
            activity.runOnUiThread {
                if (activity.isDestroyed) return@runOnUiThread
                working = false
                downloading = false
                // Only Exceptions are caught above, so the cast holds.
                result.fold(ok) { error(it as Exception) }
                render()
            }
        }
    }
}
