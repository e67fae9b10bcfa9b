/*
 * Groups has_mode_pro as a nullable Int, wallet_balance, publishable_key and an optional list of
 * WalletEntryDto rows.
 */
package fr.cyviria.androidv4.api

data class WalletData(
    val has_mode_pro: Int?,
    val wallet_balance: Double?,
    val publishable_key: String?,
    val entries: List<WalletEntryDto>?
)
