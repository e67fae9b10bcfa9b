/*
 * Describes a user: only utilisateur_id is required, while nom, prenom, email,
 * utilisateur_commune_id and auth_token may be null.
 */
package fr.cyviria.androidv4.api

data class UserDto(
    val utilisateur_id: Int,
    val nom: String?,
    val prenom: String?,
    val email: String?,
    val utilisateur_commune_id: Int?,
    val auth_token: String?
)
