/*
 * Pairs one jour value with its plages strings; either may be null.
 */
package fr.cyviria.androidv4.api

data class CommuneHoraireDto(
    val jour: String?,
    val plages: List<String>?
)
