/*
 * Carries one user's account profile: name, contact and address details, two integer status
 * fields, and the linked commune's id, postal code and name.
 */
package fr.cyviria.androidv4.api

/**
 * Only utilisateur_id is non-nullable, so readers must handle null for every other property.
 */
data class AccountProfileDto(
    val utilisateur_id: Int,
    val utilisateur_prenom: String?,
    val utilisateur_nom: String?,
    val utilisateur_email: String?,
    val utilisateur_telephone: String?,
    val utilisateur_adresse_ligne1: String?,
    val utilisateur_adresse_ligne2: String?,
    val utilisateur_pays: String?,
    val utilisateur_mode_pro: Int?,
    val utilisateur_est_actif: Int?,
    val utilisateur_commune_id: Int?,
    val commune_code_postal: String?,
    val commune_nom: String?,
)
