/*
 * Wraps a single, possibly null, CommuneNearestDto under the commune property.
 */
package fr.cyviria.androidv4.api

data class CommuneNearestData(
    val commune: CommuneNearestDto?
)
