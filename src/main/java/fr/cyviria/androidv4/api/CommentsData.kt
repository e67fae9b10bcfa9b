/*
 * Payload of comments.php for one publication; nested answers live in each CommentDto's replies.
 */
package fr.cyviria.androidv4.api

data class CommentsData(
    val comments: List<CommentDto>?
)
