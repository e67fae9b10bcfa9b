/*
 * Carries one publication with text, coordinates, author, commune, status, nested reaction counts
 * and image entries; only publication_id is non-nullable, so every other field may be null.
 */
package fr.cyviria.androidv4.api

data class PublicationDto(
    val publication_id: Int,
    val id_type_publication: Int?,
    val titre: String?,
    val message: String?,
    val latitude: Double?,
    val longitude: Double?,
    val cree_le: String?,
    val statut: String?,
    val type_libelle: String?,
    val commune_nom: String?,
    val auteur_id: Int?,
    val auteur_nom: String?,
    val reactions: ReactionSummaryDto?,
    val is_following_author: Boolean?,
    val images: List<PublicationImageDto>?,
    val pro_reservation_labels: List<String>?,
    val commune_cout_journee_annonce_pro: Double?
)
