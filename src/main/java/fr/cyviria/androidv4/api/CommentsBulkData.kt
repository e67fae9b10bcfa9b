/*
 * Payload of commentsBulk: a list of rows, each tying a publication to its comments.
 */
package fr.cyviria.androidv4.api

data class CommentsBulkData(
    val items: List<CommentsBulkRowDto>?
)
