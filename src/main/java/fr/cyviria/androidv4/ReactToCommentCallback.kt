/*
 * Reports the outcome of a comment reaction request: onDone runs only when the envelope's ok flag
 * is true, and every other outcome shows a long Toast instead.
 */
package fr.cyviria.androidv4

import android.widget.Toast
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.ReactionActionData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** Appelé après une réaction sur un commentaire. */
class ReactToCommentCallback(
    private val activity: MainActivity,
    private val onDone: () -> Unit,
) : Callback<ApiEnvelope<ReactionActionData>> {
    override fun onResponse(
        call: Call<ApiEnvelope<ReactionActionData>>,
        response: Response<ApiEnvelope<ReactionActionData>>,
    ) {
        // The comparison with true treats a null body, a null flag and false alike, so HTTP errors
        // also reach the Toast.
        if (response.body()?.ok == true) {
            onDone()
        } else {
            // The server's message comes first, and the generic failure text is used when it is
            // null.
            Toast.makeText(
                activity,
                response.body()?.message ?: activity.getString(R.string.message_generic_failure),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onFailure(
        call: Call<ApiEnvelope<ReactionActionData>>,
        t: Throwable,
    ) {
        Toast.makeText(activity, activity.networkErrorMessage(t, activity.getString(R.string.message_network_error)), Toast.LENGTH_LONG).show()
    }
}
