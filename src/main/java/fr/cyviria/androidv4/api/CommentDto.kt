/*
 * Maps one comment from JSON, with property names matching the snake_case keys so Gson needs no
 * annotations; replies holds nested CommentDto values, forming a tree.
 */
package fr.cyviria.androidv4.api

data class CommentDto(
    val commentaire_id: Int,
    val commentaire_parent_id: Int?,
    val utilisateur_id: Int?,
    val auteur_nom: String?,
    val auteur_site_web: String?,
    val commentaire_message: String?,
    val commentaire_photo_url: String?,
    val commentaire_cree_le: String?,
    val likes: Int?,
    val dislikes: Int?,
    val user_vote: Int?,
    val replies: List<CommentDto>?
)
