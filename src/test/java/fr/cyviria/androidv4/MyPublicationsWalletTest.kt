/*
 * Checks the screens for the user's publications and drafts, the medal and Like++ rankings, and
 * the wallet, against the stub server. Rows are reached by position: cell takes a list's first row
 * and, when j is given, its child j. So the tests rely on row order: title at 0, status text at 1,
 * the draft's status action at 2 and delete at 3. publish posts straight through the service with
 * a chosen draft flag, bypassing the create screen.
 */
package fr.cyviria.androidv4

import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.*
import android.widget.*
import fr.cyviria.androidv4.TestSupport.click
import fr.cyviria.androidv4.TestSupport.waitStatus
import fr.cyviria.androidv4.api.*
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** My publications and drafts, medals, like++, wallet. */
@RunWith(RobolectricTestRunner::class)
class MyPublicationsWalletTest {

    // The first row of a list, or its child j.
    private fun cell(a: MainActivity, id: Int, j: Int = -1): View =
        a.findViewById<LinearLayout>(id).getChildAt(0).let { if (j < 0) it else (it as LinearLayout).getChildAt(j) }

    /**
     * Casts the cell to TextView, so j must point at a text child.
     */
    private fun text(a: MainActivity, id: Int, j: Int = -1) = (cell(a, id, j) as TextView).text.toString()

    private fun tv(a: MainActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Deletion only goes ahead after the dialog's positive button confirms it.
     */
    private fun delete(a: MainActivity, id: Int) {
        cell(a, id, 3).performClick()
        TestSupport.latestDialog().getButton(BUTTON_POSITIVE).performClick()
    }

    /**
     * Ten form values in the order publicationCreate takes them. The last is the draft flag: "1"
     * puts the item in drafts, while "0" is used for a published one.
     */
    private fun publish(draft: String) = listOf("1", "Nid", "M", "0", "0", "0", "0", "", "", draft)
        .map { it.toRequestBody() }.let { b -> ApiClient.service.publicationCreate(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9]).execute() }

    @Test
    fun draftPublishedThenDeletedAndOthersRefused() {
        val a = TestSupport.launchLoggedIn("lucas@cyviria.test", "lucas1234")
        click(a, R.id.nav_my_publications)
        // Logged in as the other account, the list holds 3 publications.
        waitStatus(a, "3 publications")
        click(a, R.id.logout_button)
        TestSupport.login(a, "demo@cyviria.test", "demo1234")
        // After logging in again as the demo account, the list still shows the previous account's
        // row, so the server refuses the delete.
        delete(a, R.id.my_publications_list) // Lucas's stale row
        waitStatus(a, "Action non autorisée.")

        publish("1")
        click(a, R.id.fixed_nav_my_drafts)
        waitStatus(a, "1 brouillons")
        assertEquals("Statut : brouillon", text(a, R.id.my_drafts_list, 1))
        // Child 2 of the draft row changes its status: the draft leaves the list and a toast
        // confirms the save.
        cell(a, R.id.my_drafts_list, 2).performClick()
        waitStatus(a, "0 brouillons")
        assertEquals(a.getString(R.string.message_publication_status_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(a.getString(R.string.message_my_drafts_empty), text(a, R.id.my_drafts_list))

        click(a, R.id.nav_my_publications)
        // The former draft is now the only own publication, titled "Nid".
        waitStatus(a, "1 publications")
        assertEquals("Nid", text(a, R.id.my_publications_list, 0))
        delete(a, R.id.my_publications_list)
        waitStatus(a, "0 publications")
    }

    @Test
    fun medalsAndLikePlusPlusRankAuthors() {
        val a = TestSupport.launchLoggedIn()
        publish("0")
        // Reacting with 1 on publication 3 gives its author a Like++ score of 1.
        ApiClient.service.reactionPublication(3, 1).execute()
        click(a, R.id.nav_medailles)
        // These ranking screens clear the status once loaded.
        waitStatus(a, "")
        assertEquals(2, a.findViewById<LinearLayout>(R.id.medailles_list).childCount)
        val commune = a.activeCommune?.commune_nom
        assertEquals("Médailles — $commune", tv(a, R.id.medailles_title))
        // A medal row reads author — period ending in a four-digit year — count.
        assertTrue(text(a, R.id.medailles_list).matches(Regex("Lucas Bernard — .+ \\d{4} — 3")))

        click(a, R.id.nav_likeplusplus)
        waitStatus(a, "")
        assertEquals("Lucas Bernard — 1", text(a, R.id.likeplusplus_list))
        assertTrue(tv(a, R.id.likeplusplus_title).matches(Regex("Like\\+\\+ — .+ \\d{4} — $commune")))
    }

    @Test
    fun walletNeedsModeProAndRechargeAnsweredUnpaid() {
        val a = TestSupport.launchLoggedIn()
        val recharge = a.findViewById<View>(R.id.wallet_recharge_button)
        click(a, R.id.fixed_nav_wallet)
        waitStatus(a, a.getString(R.string.message_wallet_pro_required))
        // Without pro mode, recharge stays disabled and the balance shows zero.
        assertTrue(!recharge.isEnabled)
        assertEquals("Solde : 0,00 €", tv(a, R.id.wallet_balance_value))

        // Pro mode is switched on directly on the server, then the wallet is reopened.
        ApiClient.service.accountActivatePro().execute()
        click(a, R.id.fixed_nav_wallet)
        waitStatus(a, "")
        assertTrue(recharge.isEnabled)
        a.findViewById<TextView>(R.id.wallet_description_input).text = "Recharge"
        val amount = a.findViewById<TextView>(R.id.wallet_amount_input).apply { text = "0" }
        click(a, R.id.wallet_recharge_button)
        // An amount of 0 fails checkout synchronously, so the status can be read right after the
        // click.
        assertEquals(a.getString(R.string.message_wallet_checkout_failed), TestSupport.status(a))

        // A comma decimal is accepted. The stub answers with an unpaid state, shown in the
        // feedback next to the unchanged balance.
        amount.text = "12,50"
        click(a, R.id.wallet_recharge_button)
        waitStatus(a, "") // answered, then reloaded
        assertEquals("requires_payment_method — Solde : 0,00 €", tv(a, R.id.wallet_feedback))
        assertEquals("Solde : 0,00 €", tv(a, R.id.wallet_balance_value))

        click(a, R.id.wallet_info_button)
        assertEquals(a.getString(R.string.message_wallet_info_body), shadowOf(TestSupport.latestDialog()).message.toString())
    }
}
