/*
 * Receives the comments of one publication and draws them into the given container. Inline mode
 * stores the list in the activity's inlineCommentsCache and hands all drawing to
 * renderInlineComments. Full mode clears the container and then shows either an empty-state
 * message or one view per comment. Each comment view's callback reloads this list and refreshes
 * that publication's comments in the feed.
 */
package fr.cyviria.androidv4

import android.widget.LinearLayout

import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.CommentsData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CommentsCallback(
    private val isInline: Boolean,
    private val activity: MainActivity,
    private val publicationId: Int,
    private val container: LinearLayout
) : Callback<ApiEnvelope<CommentsData>> {

    override fun onResponse(
        call: Call<ApiEnvelope<CommentsData>>,
        response: Response<ApiEnvelope<CommentsData>>
    ) {
        val body = response.body()
        // A missing body, data or list becomes an empty list. As a result, an unsuccessful HTTP
        // response shows as "no comments" rather than as an error.
        val comments = body?.data?.comments ?: emptyList()
        if (isInline) {
            // The cache entry is overwritten even when the list is empty.
            activity.inlineCommentsCache[publicationId] = comments
            activity.renderInlineComments(container, comments)
            return
        }
        container.removeAllViews()
        if (comments.isEmpty()) {
            activity.renderCommentsState(
                container,
                activity.getString(R.string.message_comments_empty),
                isInline
            )
            return
        }
        comments.forEach { comment ->
            container.addView(
                activity.buildCommentView(comment, 0, publicationId) {
                    activity.loadComments(publicationId, container)
                    activity.refreshPublicationCommentsInFeed(publicationId)
                }
            )
        }
    }

    /**
     * A failure shows a network error message in the same container, in either mode, and leaves
     * the cache untouched.
     */
    override fun onFailure(call: Call<ApiEnvelope<CommentsData>>, t: Throwable) {
        activity.renderCommentsState(
            container,
            activity.networkErrorMessage(
                t,
                activity.getString(R.string.message_network_error)
            ),
            isInline
        )
    }
}
