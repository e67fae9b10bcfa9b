/*
 * Wraps a nullable follower list, so callers must handle null as well as an empty list.
 */
package fr.cyviria.androidv4.api

data class FollowersData(
    val followers: List<FollowerDto>?
)
