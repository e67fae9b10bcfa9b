/*
 * Reports the outcome of posting a comment: onDone runs only when the envelope's ok flag is true;
 * otherwise a long Toast shows the server message or the comment-failed text.
 */
package fr.cyviria.androidv4

import android.widget.Toast
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.SimpleIdData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SubmitCommentCallback(
    private val activity: MainActivity,
    private val onDone: () -> Unit,
) : Callback<ApiEnvelope<SimpleIdData>> {
    override fun onResponse(
        call: Call<ApiEnvelope<SimpleIdData>>,
        response: Response<ApiEnvelope<SimpleIdData>>,
    ) {
        // A null body, as on HTTP errors, counts as failure here.
        if (response.body()?.ok == true) {
            onDone()
        } else {
            Toast.makeText(
                activity,
                response.body()?.message ?: activity.getString(R.string.message_comment_failed),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onFailure(
        call: Call<ApiEnvelope<SimpleIdData>>,
        t: Throwable,
    ) {
        // Network failures word the Toast from the Throwable, with the network error text as
        // fallback.
        Toast.makeText(activity, activity.networkErrorMessage(t, activity.getString(R.string.message_network_error)), Toast.LENGTH_LONG).show()
    }
}
