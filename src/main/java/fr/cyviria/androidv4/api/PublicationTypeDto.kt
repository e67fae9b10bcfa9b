/*
 * Pairs a non-null publication type id with an optional libelle.
 */
package fr.cyviria.androidv4.api

data class PublicationTypeDto(
    val id: Int,
    val libelle: String?
)
