/*
 * Pairs a nullable wallet_balance, as a Double, with a nullable payment_status string.
 */
package fr.cyviria.androidv4.api

data class WalletConfirmData(
    val wallet_balance: Double?,
    val payment_status: String?
)
