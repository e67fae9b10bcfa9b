/*
 * Handles one attempt of an API read. A response that the activity judges auth-expired goes to its
 * expiry handler, and any other response goes to the caller's handler. A transient network failure
 * re-enqueues the request through MainActivity.enqueueApiReadRunAttempt with one fewer retry.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiEnvelope

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ApiReadAttemptCallback(
    private val activity: MainActivity,
    private val onResponseHandler: (Response<Any?>) -> Unit,
    private val remainingRetries: Int,
    private val onFailureHandler: (Throwable) -> Unit,
    private val requestFactory: () -> Call<Any?>
) : Callback<Any?> {
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        if (activity.isAuthExpiredResponse(response)) {
            // The body is cast to ApiEnvelope only to read its message. A null body gives a null
            // message.
            activity.handleAuthExpired((response.body() as ApiEnvelope<*>?)?.message)
            return
        }
        onResponseHandler(response)
    }

    override fun onFailure(call: Call<Any?>, t: Throwable) {
        // Transient network errors are retried after a short delay while retries remain.
        if (remainingRetries > 0 && activity.isTransientNetworkError(t)) {
            // Posting on the decor view runs the retry on the main thread after 350 ms. The
            // factory is passed along because a Retrofit Call can be executed only once.
            activity.window.decorView.postDelayed({
                activity.enqueueApiReadRunAttempt(
                    requestFactory,
                    activity,
                    onResponseHandler,
                    onFailureHandler,
                    remainingRetries - 1
                )
            }, 350L)
            return
        }
        // This runs for a non-transient error, or for any error once remainingRetries is 0. A
        // chain that starts at 2 retries twice before reaching this line.
        onFailureHandler(t)
    }
}
