/*
 * Runs MainActivity's core flows against the stub server set up by TestSupport: login and logout,
 * field checks, server refusal, a token the server no longer knows, retry after a refused
 * connection, and navigation with the guard on leaving an unsaved create form. Each test launches
 * its own activity on a fresh stub, so no state carries between tests. ApiClient's token and
 * cookie jar are also checked directly, without the UI.
 */
package fr.cyviria.androidv4

import android.content.DialogInterface
import fr.cyviria.androidv4.TestSupport.click
import fr.cyviria.androidv4.TestSupport.status
import fr.cyviria.androidv4.TestSupport.visible
import fr.cyviria.androidv4.TestSupport.waitStatus
import fr.cyviria.androidv4.TestSupport.waitUntil
import fr.cyviria.androidv4.api.*
import android.widget.*
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** Start, login, logout, reads (retry, expiry), navigation. */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Test
    fun startShowsLoginThenLoginOpensFeedAndLogoutReturns() {
        val activity = TestSupport.launch()
        assertEquals(activity.getString(R.string.message_login_prompt), status(activity))
        assertFalse(visible(activity, R.id.app_container))

        TestSupport.login(activity, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD)
        assertTrue(ApiClient.authToken().isNotBlank())
        assertTrue(visible(activity, R.id.feed_screen))
        waitUntil { activity.findViewById<TextView>(R.id.active_commune_text).text.isNotEmpty() }
        val line = activity.findViewById<TextView>(R.id.active_commune_text).text.toString()
        // The active commune line is filled by a later answer after login, hence the wait before
        // reading it. It must name the commune the activity holds.
        assertTrue(line, line.contains(activity.activeCommune!!.commune_nom!!))

        click(activity, R.id.logout_button)
        waitStatus(activity, activity.getString(R.string.message_logout_done))
        assertTrue(visible(activity, R.id.login_container))
        assertEquals("", ApiClient.authToken())
    }

    @Test
    fun loginChecksFieldsAndShowsServerRefusal() {
        val activity = TestSupport.launch()
        click(activity, R.id.login_button)
        assertEquals(activity.getString(R.string.message_login_fields_required), status(activity))

        activity.emailInput.setText(TestSupport.DEMO_EMAIL)
        activity.passwordInput.setText("wrong-password")
        click(activity, R.id.login_button)
        // The status first shows the in-progress message, so waiting for it to change avoids
        // reading before the server has answered.
        waitUntil { status(activity) != activity.getString(R.string.message_login_in_progress) }
        assertEquals("Identifiants invalides.", status(activity))
        assertTrue(visible(activity, R.id.login_container))
    }

    @Test
    fun expiredSessionDropsToLogin() {
        val activity = TestSupport.launchLoggedIn()
        // Only the server is restarted, so ApiClient still sends its old token.
        TestSupport.restartStub() // the new server knows no token: every read answers 401
        activity.refreshActiveCommune()
        // The 401 clears the token and returns to the login screen, as the next two assertions
        // check.
        waitStatus(activity, activity.getString(R.string.message_login_required))
        assertTrue(visible(activity, R.id.login_container))
        assertEquals("", ApiClient.authToken())
    }

    @Test
    fun cookiesOfCallsAtOnceAreAllKept() {
        val jar = ApiClient.okHttpClient.cookieJar
        val url = "http://cookies.test/".toHttpUrl()
        (1..8).map { t -> thread { repeat(50) { jar.saveFromResponse(url, listOf(Cookie.parse(url, "c$t-$it=v")!!)); jar.loadForRequest(url) } } }.forEach { it.join() }
        assertEquals(400, jar.loadForRequest(url).size)
    }

    @Test
    fun transientFailureIsRetried() {
        TestSupport.restartStub()
        // Starting the stub fixes the port, and stopping it right away makes the session check
        // done by open get refused.
        TestSupport.stub.shutdown()
        val activity = TestSupport.open()
        TestSupport.settle(600) // the refused session call schedules its retry
        assertEquals(activity.getString(R.string.message_session_check), status(activity))
        TestSupport.restartStub()
        // Each pass moves the main looper clock 400 ms, so the scheduled retry runs once the stub
        // is back.
        waitUntil { TestSupport.advance(400); visible(activity, R.id.login_container) }
        assertEquals(activity.getString(R.string.message_login_prompt), status(activity))
    }

    @Test
    fun navigationMenuAndLeaveCreateGuard() {
        val activity = TestSupport.launchLoggedIn()
        click(activity, R.id.nav_help)
        assertTrue(visible(activity, R.id.help_screen))
        assertFalse(visible(activity, R.id.feed_screen))
        assertEquals(activity.getString(R.string.help_title), status(activity))

        // clickMenuItem fires the options-menu item as if the user had chosen it.
        shadowOf(activity).clickMenuItem(R.id.menu_contact)
        assertTrue(visible(activity, R.id.contact_screen))

        click(activity, R.id.fixed_nav_create)
        TestSupport.settle()
        // A typed title makes the create form non-empty, so leaving it asks for confirmation
        // instead of switching screens.
        activity.findViewById<TextView>(R.id.create_title_input).text = "Brouillon"
        click(activity, R.id.nav_feed)
        assertTrue(visible(activity, R.id.create_screen))
        val dialog = TestSupport.latestDialog()
        assertEquals(activity.getString(R.string.message_create_leave_confirm_detail), shadowOf(dialog).message.toString())
        // The positive button completes the pending move to the feed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.settle()
        assertTrue(visible(activity, R.id.feed_screen))
    }
}
