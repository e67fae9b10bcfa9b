/*
 * Wraps a single, possibly null, CommuneInfosDto under the commune_infos property.
 */
package fr.cyviria.androidv4.api

data class CommuneInfosData(
    val commune_infos: CommuneInfosDto?
)
