/*
 * Holds an optional UserDto, so callers must check user for null before using it.
 */
package fr.cyviria.androidv4.api

data class LoginData(
    val user: UserDto?
)
