/*
 * Fills the activity's shared inline comments cache from one bulk request, then draws comments
 * into every container registered for each publication in ids. A failed call, or an answer without
 * data, shows the network error in those same containers instead.
 */
package fr.cyviria.androidv4

import android.widget.LinearLayout
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.CommentsBulkData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The entries in missingIds are cached as empty when the answer leaves them out. The entries in
 * ids decide which containers are drawn, and each is read back from the cache.
 */
class InlineCommentsBatchCallback(
    private val missingIds: List<Int>,
    private val ids: List<Int>,
    private val activity: MainActivity,
    private val targetContainers: Map<Int, List<LinearLayout>>
) : Callback<ApiEnvelope<CommentsBulkData>> {

    override fun onResponse(call: Call<ApiEnvelope<CommentsBulkData>>, response: Response<ApiEnvelope<CommentsBulkData>>) {
        // An answer without data (an HTTP error or an empty body) is a failure.
        val data = response.body()?.data ?: return onFailure(call, Exception(activity.apiErrorMessage(response, "HTTP ${response.code()}")))
        val items = data.items.orEmpty()
        val loadedIds = mutableSetOf<Int>()

        items.forEach { item ->
            loadedIds += item.publication_id
            activity.inlineCommentsCache[item.publication_id] = item.comments.orEmpty()
        }

        // For example, with missingIds [3, 5] and items only for 3, this list is [5]. Publication
        // 5 is then cached as an empty list and drawn with no comments.
        val missingAfterResponse = missingIds.filter { publicationId ->
            publicationId !in loadedIds
        }

        // Publications the server did not return are cached as having no comments
        missingAfterResponse.forEach { publicationId ->
            activity.inlineCommentsCache[publicationId] = emptyList()
        }

        ids.forEach { publicationId ->
            val comments = activity.inlineCommentsCache[publicationId].orEmpty()

            targetContainers[publicationId].orEmpty().forEach { container ->
                container.post {
                    activity.renderInlineComments(container, comments)
                }
            }
        }
    }

    override fun onFailure(call: Call<ApiEnvelope<CommentsBulkData>>, t: Throwable) {
        ids.forEach { publicationId ->
            targetContainers[publicationId].orEmpty().forEach { container ->
                container.post {
                    activity.renderCommentsState(container, activity.networkErrorMessage(t, activity.getString(R.string.message_network_error)), true)
                }
            }
        }
    }
}
