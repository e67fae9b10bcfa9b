/*
 * Wraps a nullable list of CommuneDto entries; callers must handle both null and empty.
 */
package fr.cyviria.androidv4.api

data class CommuneSearchData(
    val communes: List<CommuneDto>?
)
