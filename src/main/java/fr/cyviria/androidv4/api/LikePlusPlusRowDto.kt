/*
 * One row keyed by non-null auteur_id; the label, both counts and dernier_like_le may each be
 * null.
 */
package fr.cyviria.androidv4.api

data class LikePlusPlusRowDto(
    val auteur_id: Int,
    val auteur_label: String?,
    val likes_count: Int?,
    val publications_count: Int?,
    val dernier_like_le: String?
)
