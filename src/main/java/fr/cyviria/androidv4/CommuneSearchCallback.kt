/*
 * Handles the Retrofit result of a commune search for the signup form. Both paths first call
 * showBusy(false), then pass a commune list to MainActivity.renderSignupCommuneResults together
 * with the results container, the selection holder and the two text views, and finally set a
 * status message. A network failure renders an empty list and a network error message instead of
 * the loaded count.
 */
package fr.cyviria.androidv4

import android.widget.LinearLayout
import android.widget.TextView
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.CommuneDto
import fr.cyviria.androidv4.api.CommuneSearchData
import kotlin.jvm.internal.Ref
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Appelé après une recherche de communes. */
class CommuneSearchCallback(
    private val activity: MainActivity,
    private val communeResults: LinearLayout,
    private val selectedCommune: Ref.ObjectRef<CommuneDto?>,
    private val communeSelectedText: TextView,
    private val formErrorText: TextView,
) : Callback<ApiEnvelope<CommuneSearchData>> {
    override fun onResponse(
        call: Call<ApiEnvelope<CommuneSearchData>>,
        response: Response<ApiEnvelope<CommuneSearchData>>,
    ) {
        activity.showBusy(false)
        // Retrofit gives a null body for an unsuccessful HTTP response, so orEmpty turns it into
        // zero communes and the status message then reports 0.
        val communes = response.body()?.data?.communes.orEmpty()
        MainActivity.renderSignupCommuneResults(communeResults, activity, selectedCommune, communeSelectedText, formErrorText, communes)
        activity.setStatusMessage(activity.getString(R.string.message_commune_search_loaded, communes.size))
    }

    override fun onFailure(
        call: Call<ApiEnvelope<CommuneSearchData>>,
        t: Throwable,
    ) {
        activity.showBusy(false)
        MainActivity.renderSignupCommuneResults(communeResults, activity, selectedCommune, communeSelectedText, formErrorText, emptyList())
        val fallback = activity.getString(R.string.message_network_error)
        activity.setStatusMessage(activity.networkErrorMessage(t, fallback))
    }
}
