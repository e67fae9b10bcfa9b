/*
 * Holds one commune with its distance_km value; every property is nullable.
 */
package fr.cyviria.androidv4.api

data class CommuneNearestDto(
    val id: Int?,
    val code_postal: String?,
    val nom: String?,
    val code: String?,
    val distance_km: Double?,
    val latitude: Double?,
    val longitude: Double?
)
