/*
 * Holds one follower's utilisateur_id and contact fields; only the id is non-null.
 */
package fr.cyviria.androidv4.api

data class FollowerDto(
    val utilisateur_id: Int,
    val nom_complet: String?,
    val email: String?,
    val telephone: String?,
    val commune_nom: String?
)
