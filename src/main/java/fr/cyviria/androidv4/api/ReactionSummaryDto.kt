/*
 * Holds nullable like and dislike counts and user_vote, and is carried in
 * PublicationDto.reactions.
 */
package fr.cyviria.androidv4.api

data class ReactionSummaryDto(
    val likes: Int?,
    val dislikes: Int?,
    val user_vote: Int?
)
