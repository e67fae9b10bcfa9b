/*
 * One publication image: an id plus two nullable addresses, url and mobile_url.
 */
package fr.cyviria.androidv4.api

data class PublicationImageDto(
    val id: Int?,
    val url: String?,
    val mobile_url: String?
)
