/*
 * Holds one commune's detail fields and its horaires list; every property is nullable, including
 * commune_id, unlike CommuneDto.
 */
package fr.cyviria.androidv4.api

data class CommuneInfosDto(
    val commune_id: Int?,
    val commune_nom: String?,
    val commune_code_postal: String?,
    val adresse_postale: String?,
    val telephone: String?,
    val email: String?,
    val site_web: String?,
    val latitude: Double?,
    val longitude: Double?,
    val horaires: List<CommuneHoraireDto>?
)
