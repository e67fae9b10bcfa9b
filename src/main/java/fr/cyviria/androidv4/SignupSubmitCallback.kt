/*
 * Handles the response to a signup submission made from an open dialog. Success needs both an HTTP
 * 2xx and ok true in the envelope. It then closes the dialog, copies the email into the activity's
 * emailInput and opens the confirmation dialog. Any other response, or a network failure, leaves
 * the dialog open and shows one message in three places: the form's error text, the status message
 * and a long Toast.
 */
package fr.cyviria.androidv4

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.google.gson.JsonElement
import fr.cyviria.androidv4.api.ApiEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupSubmitCallback(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val email: String,
    private val formErrorText: TextView,
) : Callback<ApiEnvelope<JsonElement>> {
    override fun onResponse(
        call: Call<ApiEnvelope<JsonElement>>,
        response: Response<ApiEnvelope<JsonElement>>,
    ) {
        activity.showBusy(false)
        val body = response.body()
        if (response.isSuccessful && body?.ok == true) {
            dialog.dismiss()
            activity.emailInput.setText(email)
            activity.openSignupConfirmDialog(email)
            // The server's message is preferred, and the signup-pending text is used when it is
            // null.
            activity.setStatusMessage(body.message ?: activity.getString(R.string.message_signup_pending))
        } else {
            val fallback = activity.getString(R.string.message_generic_failure)
            val message = activity.apiErrorMessage(response, fallback)
            formErrorText.text = message
            formErrorText.visibility = View.VISIBLE
            activity.setStatusMessage(message)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<ApiEnvelope<JsonElement>>, t: Throwable) {
        activity.showBusy(false)
        val fallback = activity.getString(R.string.message_network_error)
        // Same display as an API error, but the message is worded from the Throwable with the
        // network error text as fallback.
        val message = activity.networkErrorMessage(t, fallback)
        formErrorText.text = message
        formErrorText.visibility = View.VISIBLE
        activity.setStatusMessage(message)
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
