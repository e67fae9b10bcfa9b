/*
 * Wraps an optional list of PublicationTypeDto, where a null types is kept distinct from an empty
 * list.
 */
package fr.cyviria.androidv4.api

data class TypesData(
    val types: List<PublicationTypeDto>?
)
