/*
 * Handles the answer to a signup confirmation sent from a dialog, clearing the busy state on every
 * path. An ok answer closes the dialog, empties the password input and moves the activity to its
 * login state. A rejected answer keeps the dialog open and shows the error.
 */
package fr.cyviria.androidv4

import android.app.AlertDialog
import android.widget.Toast
import com.google.gson.JsonElement
import fr.cyviria.androidv4.api.ApiEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupConfirmCallback(
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : Callback<ApiEnvelope<JsonElement>> {

    override fun onResponse(call: Call<ApiEnvelope<JsonElement>>, response: Response<ApiEnvelope<JsonElement>>) {
        activity.showBusy(false)

        val body = response.body()
        // Both HTTP success and the body's ok flag are needed, so a 200 answer with ok false takes
        // the error path.
        if (response.isSuccessful && body?.ok == true) {
            dialog.dismiss()
            activity.passwordInput.setText("")
            activity.showLoginState(body.message ?: activity.getString(R.string.message_signup_done))
        } else {
            // apiErrorMessage reads the error from the response and falls back to the generic
            // failure string.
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
