/*
 * Wraps a nullable PublicationDto list, so callers must handle null as well as an empty list.
 */
package fr.cyviria.androidv4.api

data class MyPublicationsData(
    val publications: List<PublicationDto>?
)
