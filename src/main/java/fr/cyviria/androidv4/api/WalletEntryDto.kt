/*
 * Describes one entry: date_heure and description text, plus nullable Double credit, debit and
 * solde_progressif values.
 */
package fr.cyviria.androidv4.api

data class WalletEntryDto(
    val date_heure: String?,
    val description: String?,
    val credit: Double?,
    val debit: Double?,
    val solde_progressif: Double?
)
