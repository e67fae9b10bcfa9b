/*
 * Holds session state as a connected flag and a UserDto that may be null.
 */
package fr.cyviria.androidv4.api

data class SessionData(
    val connected: Boolean,
    val user: UserDto?
)
