/*
 * Groups MedalRowDto rows with the active commune's id, name and postal code; every field, rows
 * included, may be null.
 */
package fr.cyviria.androidv4.api

data class MedalsData(
    val active_commune_id: Int?,
    val active_commune_nom: String?,
    val active_commune_code_postal: String?,
    val rows: List<MedalRowDto>?
)
