/*
 * One row keyed by non-null utilisateur_id, with label, month_label, month_raw, publications_count
 * and derniere_publication_le all nullable.
 */
package fr.cyviria.androidv4.api

data class MedalRowDto(
    val utilisateur_id: Int,
    val auteur_label: String?,
    val month_label: String?,
    val month_raw: String?,
    val publications_count: Int?,
    val derniere_publication_le: String?
)
