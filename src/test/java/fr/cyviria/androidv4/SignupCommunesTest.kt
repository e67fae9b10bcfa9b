/*
 * Walks through signup with a commune choice and an email code, then through the communes screen:
 * search, add, activate, remove, commune information, and picking the nearest commune by tapping
 * the map. Views are found by their visible text through a recursive tree walk. tap keeps retrying
 * until the n-th matching TextView exists and its click is handled.
 */
package fr.cyviria.androidv4

import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.*
import android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
import android.widget.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.RobolectricTestRunner

/** Signup, communes, commune information. */
@RunWith(RobolectricTestRunner::class)
class SignupCommunesTest {
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf()
    private fun shows(v: View, s: String) = all(v).any { it is TextView && it.isShown && "${it.text}" == s }
    /**
     * performClick returns true only when a click listener ran, so tap keeps waiting while the
     * target is missing or has no listener yet.
     */
    private fun tap(v: View, s: String, n: Int = 0) =
        TestSupport.waitUntil { all(v).filter { it is TextView && "${it.text}" == s }.getOrNull(n)?.performClick() == true }

    @Test
    fun signupThenLogin(): Unit = with(TestSupport) {
        val a = launch()
        click(a, R.id.signup_button)
        val form = latestDialog()
        val root = form.window!!.decorView
        val ok = form.getButton(BUTTON_POSITIVE)
        val e = all(root).filterIsInstance<EditText>()
        // The six fields are filled in dialog order; the fifth, the password confirmation, gets
        // "x" on purpose so it mismatches.
        listOf("Durand", "Alice", "al@x.fr", "secret123", "x", "Chamb").forEachIndexed { i, s -> e[i].setText(s) }
        ok.performClick()
        // The form is first stopped for lack of a chosen commune.
        assertTrue(shows(root, "Choisissez une commune"))
        tap(root, "Chercher")
        tap(root, "Choisir")
        assertTrue(shows(root, "Commune : Chambéry (73000)"))
        ok.performClick()
        // The mismatch is reported inside the form, which stays open.
        waitUntil { shows(root, "Les mots de passe ne correspondent pas.") }
        e[4].setText("secret123")
        ok.performClick()
        waitUntil { latestDialog() != form }
        val confirm = latestDialog()
        val code = all(confirm.window!!.decorView).filterIsInstance<EditText>().single()
        val send = confirm.getButton(BUTTON_POSITIVE)
        code.setText("1")
        send.performClick()
        // A wrong code keeps the confirmation dialog open.
        waitStatus(a, "Code invalide.")
        assertTrue(confirm.isShowing)
        confirm.getButton(BUTTON_NEUTRAL).performClick()
        waitStatus(a, a.getString(R.string.message_signup_pending))
        // The stub logs the message it sends; its last six characters are the confirmation code.
        code.setText(stub.log.last().takeLast(6))
        send.performClick()
        waitStatus(a, "Compte créé, connectez-vous")
        login(a, "al@x.fr", "secret123")
    }

    @Test
    fun communesInfosAndNearest(): Unit = with(TestSupport) {
        val a = launchLoggedIn()
        click(a, R.id.nav_communes)
        val ui = a.findViewById<View>(R.id.communes_screen)
        val search = a.findViewById<EditText>(R.id.commune_search_input)
        search.onEditorAction(IME_ACTION_SEARCH)
        // An empty search asks for a commune name.
        assertEquals("Saisissez une commune", status(a))
        listOf("Chamb", "Aix").forEachIndexed { i, q ->
            search.setText(q)
            search.onEditorAction(IME_ACTION_SEARCH)
            tap(ui, "Ajouter")
            // Starting from one commune, the two additions raise the count to 2, then 3.
            waitStatus(a, "${i + 2} communes")
        }
        // Index 1 picks the second "Activer" button, which the next check shows belongs to
        // Chambéry.
        tap(ui, "Activer", 1)
        waitUntil { shows(ui, "Chambéry (73000) (active)") && a.text(R.id.active_commune_text) == "Commune : Chambéry (73000)" }
        // Removing that active commune leaves none active and 2 communes listed.
        tap(ui, "Retirer", 1)
        waitUntil { a.text(R.id.active_commune_text) == "Aucune commune active" && status(a) == "2 communes" }

        tap(ui, "Annecy (74000)")
        waitUntil { a.text(R.id.commune_infos_title) == "Annecy" }
        assertTrue(shows(ui, "Samedi : 09:00-12:00") && shows(ui, "Dimanche : Fermé"))
        // A map tap near latitude 45.2, longitude 5.7 opens the nearest commune, shown with a
        // single marker.
        a.communeMapTaps.singleTapConfirmedHelper(GeoPoint(45.2, 5.7))
        waitUntil { a.text(R.id.commune_infos_title) == "Grenoble" }
        assertEquals("Commune : Grenoble", status(a))
        assertEquals(1, a.findViewById<MapView>(R.id.commune_infos_map_view).overlays.count { it is Marker })

        // An unknown commune id gives the not-found status.
        a.openCommuneInfos(999)
        waitStatus(a, "Commune introuvable.")
    }
}
