/*
 * Holds one commune record; every property except commune_id is nullable and needs checking before
 * use.
 */
package fr.cyviria.androidv4.api

data class CommuneDto(
    val commune_utilisateur_id: Int?,
    val commune_id: Int,
    val commune_nom: String?,
    val commune_code_postal: String?,
    val latitude: Double?,
    val longitude: Double?,
    val selection_le: String?,
    val is_active: Boolean?
)
