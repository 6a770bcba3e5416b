package com.jalberix.wiatag

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.jalberix.wiatag.data.prefs.Creds
import com.jalberix.wiatag.data.prefs.Preferences
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs stubs/TrackingServer.java on a free port and points the app's server setting at it.
 */
class StubServer(context: Context) : Closeable {
    private val process = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TrackingServer.java", "0")
        .redirectErrorStream(true).start()
    private val lines = LinkedBlockingQueue<String>()
    val port: Int = process.inputStream.bufferedReader().let { reader ->
        val port = reader.readLine().substringAfterLast(':').toInt()
        thread(isDaemon = true) { reader.forEachLine { lines.add(it) } }
        port
    }

    init {
        Preferences(context).setCreds(Creds("127.0.0.1", port))
    }

    /** Types "photo" into the server's input: its next answer asks for a photo. */
    fun requestPhoto() = process.outputStream.run { write("photo\n".toByteArray()); flush() }

    /** The next message the server recorded. */
    fun next(): String = lines.poll(20, TimeUnit.SECONDS) ?: "nothing received"

    override fun close() = process.destroy()
}

/** Runs the main looper, its clock too, until the condition holds, while background work finishes. */
fun waitUntil(condition: () -> Boolean) {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        Thread.sleep(50)
    }
    fail("condition not reached")
}

val FragmentActivity.currentFragment: Fragment
    get() {
        shadowOf(Looper.getMainLooper()).idle()
        val host = supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment!!
    }

/** Clicks the shown view whose text is the string. */
fun Activity.click(label: Int) {
    val text = getString(label)
    fun find(view: View): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    find(window.decorView)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
