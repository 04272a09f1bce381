/*
 * The host side of the app here (what the phone and the PC would provide): starts the stand-in
 * receiving program once per Robolectric sandbox, trusts its certificate, points the app's two
 * settings (capture.origin, capture.updateFeed) at it, and registers the keystore stand-in.
 * Used as a JUnit rule by the tests and by the start (CaptureStart).
 */
package cn.torrotra.capture.host

import java.io.File
import java.security.KeyStore
import java.security.Security
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.rules.ExternalResource

object Host {
    const val USERNAME = "worker"
    const val PASSWORD = "site-2026"
    val updates = File("target/update-feed")

    val server: CaptureServer by lazy {
        val secret = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/host/server.p12").inputStream().use { load(it, secret) } }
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
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(KeyStoreStandIn())
        return server
    }

    fun stop() = Security.removeProvider("AndroidKeyStore")
}

class HostRule : ExternalResource() {
    lateinit var server: CaptureServer
    override fun before() { server = Host.start() }
    override fun after() = Host.stop()
}
