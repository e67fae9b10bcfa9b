/*
 * One bulk row: a publication_id paired with that publication's comment tree.
 */
package fr.cyviria.androidv4.api

data class CommentsBulkRowDto(
    val publication_id: Int,
    val comments: List<CommentDto>?
)
