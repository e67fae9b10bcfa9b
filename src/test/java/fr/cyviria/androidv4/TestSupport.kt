package fr.cyviria.androidv4

import android.app.AlertDialog
import android.os.Looper
import android.view.*
import android.widget.*
import fr.cyviria.androidv4.api.*
import fr.cyviria.stub.StubServer
import coil.imageLoader
import org.junit.Assert.*
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.ServerSocket
import java.time.Duration

/** Shared steps: a fresh stub server on one port per sandbox, launching MainActivity, logging in. */
object TestSupport {
    const val DEMO_EMAIL = "demo@cyviria.test"
    const val DEMO_PASSWORD = "demo1234"
    private var port = 0
    lateinit var stub: StubServer

    /** Starts a new stub (fresh state) on the port ApiClient already points at. */
    fun restartStub(): StubServer {
        if (port != 0) stub.shutdown() else port = ServerSocket(0).use { it.localPort }
        stub = StubServer()
        System.setProperty("cyviria.api.url", stub.start(port))
        ApiClient.okHttpClient.connectionPool.evictAll()
        return stub
    }

    /** Fresh stub and session, then MainActivity started as the host starts it. */
    fun launch(): MainActivity {
        restartStub()
        val activity = open()
        waitUntil { visible(activity, R.id.login_container) }
        return activity
    }

    fun open(): MainActivity {
        ApiClient.clearSession()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each test's stub reuses image URLs: no image comes from an earlier test's cache.
        activity.imageLoader.run { memoryCache?.clear(); diskCache?.clear() }
        // No map tile is fetched from the network in tests.
        listOf(R.id.publications_map_view, R.id.commune_infos_map_view).forEach { activity.findViewById<MapView>(it).setUseDataConnection(false) }
        return activity
    }

    fun launchLoggedIn(email: String = DEMO_EMAIL, password: String = DEMO_PASSWORD): MainActivity {
        val activity = launch()
        login(activity, email, password)
        return activity
    }

    fun login(activity: MainActivity, email: String, password: String) {
        waitUntil { visible(activity, R.id.login_container) } // a logout still running would end this session
        activity.emailInput.setText(email)
        activity.passwordInput.setText(password)
        click(activity, R.id.login_button)
        waitUntil { visible(activity, R.id.app_container) && status(activity) != activity.getString(R.string.message_feed_loading) }
        settle()
    }

    /** Runs the main looper until cond holds, letting OkHttp's threads answer meanwhile. */
    fun waitUntil(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            Thread.sleep(15)
        }
    }

    /** Lets pending calls answer (no server call is in flight afterwards unless started by a delay). */
    fun settle(ms: Long = 400) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun visible(activity: MainActivity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.status_text).text.toString()

    fun waitStatus(activity: MainActivity, expected: String) = waitUntil { status(activity) == expected }

    fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
}
