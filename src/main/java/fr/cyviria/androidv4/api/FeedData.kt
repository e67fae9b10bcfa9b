/*
 * Wraps a nullable list of PublicationDto entries under publications.
 */
package fr.cyviria.androidv4.api

data class FeedData(
    val publications: List<PublicationDto>?
)
