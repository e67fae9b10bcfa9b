/*
 * Lists CommuneDto entries beside active_commune_id; both may be null, and nothing here ties that
 * id to a listed commune.
 */
package fr.cyviria.androidv4.api

data class MyCommunesData(
    val active_commune_id: Int?,
    val communes: List<CommuneDto>?
)
