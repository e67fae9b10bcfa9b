/*
 * Builds a feed Call for 40 items that carries the search query and the activity's current author
 * filter.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.FeedData

import retrofit2.Call

internal class FeedRequest(
    private val query: String?,
    private val activity: MainActivity
) : () -> Call<ApiEnvelope<FeedData>> {
    override fun invoke(): Call<ApiEnvelope<FeedData>> {
        // The filter id is read at each invoke. An id of 0 or below becomes null, so no author
        // filter is sent.
        val authorId = activity.feedAuthorFilterId.takeIf { it > 0 }
        return ApiClient.service.feed(40, query, authorId)
    }
}
