/*
 * The host side of the app here (what the phone and the PC would provide): starts the stand-in
 * receiving program once per Robolectric sandbox, trusts its certificate, points the app's two
 * settings (capture.origin, capture.updateFeed) at it, publishes the update feed for the package
 * that the build makes (versionCode 8), and registers the keystore stand-in. device() plays the
 * phone's package manager for the update. Used as a JUnit rule by the tests and by the start.
 */
package cn.torrotra.capture.host

import android.app.Activity
import android.content.pm.Signature
import android.content.pm.SigningInfo
import cn.torrotra.capture.data.hex
import java.io.File
import java.security.MessageDigest
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

object Host {
    const val USERNAME = "worker"
    const val PASSWORD = "site-2026"
    const val APK = "0015-capture-v1.3.3.apk"
    val updates = File("target/update-feed")
    private val secret = "changeit".toCharArray()
    private val keys by lazy { KeyStore.getInstance("PKCS12").apply { File("stubs/host/server.p12").inputStream().use { load(it, secret) } } }

    val server: CaptureServer by lazy {
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, secret) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        updates.mkdirs()
        CaptureServer(0, USERNAME, PASSWORD, File("stubs/host/guide-plan.json"), updates, tls).also {
            it.start()
            System.setProperty("capture.origin", it.origin)
            System.setProperty("capture.updateFeed", "${it.origin}/0015/downloads/capture-update.json")
        }
    }

    fun start(): CaptureServer {
        server.reset()
        publish()
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(KeyStoreStandIn())
        return server
    }

    fun stop() = Security.removeProvider("AndroidKeyStore")

    /** Writes the feed for the built package; a test may give another digest. */
    fun publish(sha256: String = MessageDigest.getInstance("SHA-256").digest(File(updates, APK).readBytes()).hex()) =
        File(updates, "capture-update.json").writeText(JSONObject().put("schema", 1).put("applicationId", "cn.torrotra.capture")
            .put("versionCode", 8).put("versionName", "1.3.3").put("minSdk", 26).put("apk", APK)
            .put("bytes", File(updates, APK).length()).put("sha256", sha256).put("notes", "上传更稳定").toString())

    /**
     * The phone's part: the installed app's signer, what the package manager reads from the archive
     * where UpdatePackageStore keeps it (package and version as Robolectric reads them from the built
     * package, and the same signer, which Robolectric cannot read), and whether installs are allowed.
     */
    fun device(activity: Activity, installsAllowed: Boolean = true) {
        val manager = activity.packageManager
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(keys.getCertificate("capture").encoded))) }
        shadowOf(manager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signer
        val archive = checkNotNull(manager.getPackageArchiveInfo(File(updates, APK).absolutePath, 0)).apply { signingInfo = signer }
        shadowOf(manager).setPackageArchiveInfo(File(activity.cacheDir, "updates/$APK").absolutePath, archive)
        shadowOf(manager).setCanRequestPackageInstalls(installsAllowed)
    }
}

class HostRule : ExternalResource() {
    lateinit var server: CaptureServer
    override fun before() { server = Host.start() }
    override fun after() = Host.stop()
}
