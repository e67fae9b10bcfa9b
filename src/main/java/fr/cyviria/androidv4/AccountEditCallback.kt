/*
 * Handles the server's answer to a profile edit submitted from a dialog. The busy state is cleared
 * first on every path, so the activity is never left waiting; on success the new profile is drawn,
 * a message is shown and the dialog closes.
 */
package fr.cyviria.androidv4

import android.app.AlertDialog
import fr.cyviria.androidv4.api.AccountProfileData
import fr.cyviria.androidv4.api.ApiEnvelope
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AccountEditCallback(
    private val activity: MainActivity,
    private val dialog: AlertDialog
) : Callback<ApiEnvelope<AccountProfileData>> {

    override fun onResponse(call: Call<ApiEnvelope<AccountProfileData>>, response: Response<ApiEnvelope<AccountProfileData>>) {
        activity.showBusy(false)

        val body = response.body()
        val updatedProfile = body?.data?.profile

        // All three checks must pass. An ok answer that carries no profile is still treated as a
        // failure, and the dialog stays open so the user can try again.
        if (response.isSuccessful && body?.ok == true && updatedProfile != null) {
            activity.renderProfile(updatedProfile)
            activity.setStatusMessage(body.message ?: activity.getString(R.string.message_profile_ready))
            dialog.dismiss()
        } else {
            activity.setStatusMessage(body?.message ?: activity.getString(R.string.message_profile_update_failed))
        }
    }

    override fun onFailure(call: Call<ApiEnvelope<AccountProfileData>>, t: Throwable) {
        activity.showBusy(false)
        activity.setStatusMessage(activity.networkErrorMessage(t, activity.getString(R.string.message_network_error)))
    }
}
