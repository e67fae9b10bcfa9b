/*
 * Robolectric tests drive the app's activity through TestSupport helpers. Each test launches the
 * activity, logged in or not, and navigates by menu item or navigation click. It then types into
 * fields and checks the texts shown on screen. Results that arrive later, such as saves, the
 * follower list and sends, are awaited with waitUntil instead of being asserted at once.
 * followerIsListed also calls ApiClient.service directly to set up server state before logging in
 * through the UI.
 */
package fr.cyviria.androidv4

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.*
import fr.cyviria.androidv4.TestSupport.click
import fr.cyviria.androidv4.TestSupport.waitUntil
import fr.cyviria.androidv4.api.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountContactTest {
    @Test
    fun profileEditAndModePro() {
        val a = TestSupport.launchLoggedIn()
        shadowOf(a).clickMenuItem(R.id.menu_mon_compte)
        TestSupport.waitStatus(a, "Profil à jour")
        assertEquals("Nom : Camille Martin", a.text(R.id.account_full_name_value))
        assertEquals("Téléphone : Non renseigné", a.text(R.id.account_phone_value))
        assertEquals("Mode pro : Inactif", a.text(R.id.account_mode_pro_status))

        // The edit button is reached as the last child of account_screen, so adding a view after
        // it would make this click hit something else.
        a.findViewById<LinearLayout>(R.id.account_screen).run { getChildAt(childCount - 1) }.performClick()
        val dialog = TestSupport.latestDialog()
        // Dialog fields are read by position in its LinearLayout: index 0 is edited as the first
        // name, 2 holds the email and 3 the phone.
        fun field(i: Int) = (shadowOf(dialog).view as LinearLayout).getChildAt(i) as EditText
        assertEquals(TestSupport.DEMO_EMAIL, "${field(2).text}")
        // A first name of only a space must be refused, leaving the status "Champs requis" and the
        // dialog still open.
        field(0).setText(" ")
        val save = dialog.getButton(BUTTON_POSITIVE)
        save.performClick()
        assertEquals("Champs requis", TestSupport.status(a))
        assertTrue(dialog.isShowing)
        field(0).setText("Camila")
        field(3).setText("0601020304")
        save.performClick()
        // The dialog closing marks the save as done, and the labels then show "Camila" with the
        // last name unchanged.
        waitUntil { !dialog.isShowing }
        assertEquals("Nom : Camila Martin", a.text(R.id.account_full_name_value))
        assertEquals("Téléphone : 0601020304", a.text(R.id.account_phone_value))

        click(a, R.id.account_mode_pro_activate_button)
        waitUntil { a.text(R.id.account_mode_pro_status) == "Mode pro : Actif" }
        // A second activation must not toggle the mode back and only sets the feedback text.
        click(a, R.id.account_mode_pro_activate_button)
        assertEquals("Mode pro déjà actif", a.text(R.id.account_mode_pro_feedback))
    }

    @Test
    fun followerIsListed() {
        val a = TestSupport.launch()
        // Logs in as another user and calls followToggle(1) before the demo user logs in, so that
        // user's friends list has exactly one row.
        ApiClient.saveAuthToken(ApiClient.service.login("lucas@cyviria.test", "lucas1234").execute().body()!!.data.user!!.auth_token)
        ApiClient.service.followToggle(1).execute()
        TestSupport.login(a, TestSupport.DEMO_EMAIL, TestSupport.DEMO_PASSWORD)
        click(a, R.id.nav_friends)
        val list = a.findViewById<LinearLayout>(R.id.friends_list)
        waitUntil { list.childCount == 1 }
        // The row text is the name, a newline, then the email.
        assertTrue("Lucas Bernard\nlucas@" in (list.getChildAt(0) as TextView).text)
    }

    @Test
    fun contactAndHelp() {
        val a = TestSupport.launchLoggedIn()
        shadowOf(a).clickMenuItem(R.id.menu_contact)
        assertEquals("Camille Martin", a.text(R.id.contact_name_input))
        click(a, R.id.contact_send_button)
        assertEquals("Tous les champs sont requis", a.text(R.id.contact_feedback))
        fun type(id: Int, value: String) = a.findViewById<EditText>(id).setText(value)
        type(R.id.contact_subject_input, "Horaires")
        type(R.id.contact_message_input, "Bonjour")
        type(R.id.contact_email_input, "camille@")
        // The top send button also validates, and "camille@" fails the email check once the
        // required fields are filled.
        click(a, R.id.contact_send_top_button)
        assertEquals("E-mail invalide", a.text(R.id.contact_feedback))
        type(R.id.contact_email_input, TestSupport.DEMO_EMAIL)
        click(a, R.id.contact_send_top_button)
        waitUntil { a.text(R.id.contact_feedback) == "Message envoyé" }
        // The stub's log entry joins subject and message with " — ".
        assertTrue(TestSupport.stub.log.any { "Horaires — Bonjour" in it })
        TestSupport.latestDialog().run { assertEquals("Message envoyé", "${shadowOf(this).message}"); dismiss() }

        // Help is opened twice, and the list must still hold six entries, so a repeated click must
        // not append duplicates.
        click(a, R.id.nav_help)
        click(a, R.id.nav_help)
        assertEquals(6, a.findViewById<LinearLayout>(R.id.help_list).childCount)
    }
}
