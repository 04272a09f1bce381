/*
 * The start, not a test of the project: `mvn -B test -Dtest=CaptureStart` runs the app under
 * Robolectric, its host here. It starts the stand-in receiving program with its data, registers the
 * keystore stand-in, points the app at the server, takes MainActivity through create, start and
 * resume, plays the phone's package manager for the app update (Host.device), and prints the server's address and account and the text the screen shows.
 */
package cn.torrotra.capture.host

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import cn.torrotra.capture.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureStart {
    @get:Rule val host = HostRule()

    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        Host.device(activity)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        fun texts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.let { "[$it]" } ?: "" }).filter { it.isNotEmpty() }
            else -> emptyList()
        }
        println("电脑接收端（替身）: ${host.server.origin}  账号: ${Host.USERNAME}  密码: ${Host.PASSWORD}")
        println("屏幕:\n" + texts(activity.window.decorView).joinToString("\n") { "  $it" })
    }
}
