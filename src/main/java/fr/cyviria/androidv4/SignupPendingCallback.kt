/*
 * Handles the answer to a signup that leaves the account pending, and only reports the outcome.
 * The busy state is cleared first. An ok answer shows the server's message or a pending default.
 * Any other answer shows the API error in the status line and as a long toast, while network
 * failures update only the status line.
 */
package fr.cyviria.androidv4

import android.widget.Toast
import com.google.gson.JsonElement
import fr.cyviria.androidv4.api.ApiEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupPendingCallback(
    private val activity: MainActivity
) : Callback<ApiEnvelope<JsonElement>> {

    override fun onResponse(call: Call<ApiEnvelope<JsonElement>>, response: Response<ApiEnvelope<JsonElement>>) {
        activity.showBusy(false)

        val body = response.body()
        if (response.isSuccessful && body?.ok == true) {
            activity.setStatusMessage(body.message ?: activity.getString(R.string.message_signup_pending))
        } else {
            val failureMessage = activity.apiErrorMessage(response, activity.getString(R.string.message_generic_failure))
            activity.setStatusMessage(failureMessage)
            Toast.makeText(activity, failureMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<ApiEnvelope<JsonElement>>, t: Throwable) {
        activity.showBusy(false)
        activity.setStatusMessage(activity.networkErrorMessage(t, activity.getString(R.string.message_network_error)))
    }
}
