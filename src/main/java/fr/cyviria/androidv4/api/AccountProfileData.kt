/*
 * Wraps one account profile, which may be null when absent.
 */
package fr.cyviria.androidv4.api

data class AccountProfileData(
    val profile: AccountProfileDto?,
)
