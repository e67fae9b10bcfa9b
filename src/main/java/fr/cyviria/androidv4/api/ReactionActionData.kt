/*
 * Holds like and dislike counts plus a following flag; all three are nullable.
 */
package fr.cyviria.androidv4.api

data class ReactionActionData(
    val likes: Int?,
    val dislikes: Int?,
    val following: Boolean?
)
