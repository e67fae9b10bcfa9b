/*
 * Carries session_id, checkout_url and log_warning, each a nullable string, compared by value as a
 * data class.
 */
package fr.cyviria.androidv4.api

data class WalletCheckoutData(
    val session_id: String?,
    val checkout_url: String?,
    val log_warning: String?
)
