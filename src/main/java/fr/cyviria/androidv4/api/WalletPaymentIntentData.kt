/*
 * Holds payment_intent_id, client_secret and publishable_key, all nullable strings, compared by
 * value as a data class.
 */
package fr.cyviria.androidv4.api

data class WalletPaymentIntentData(
    val payment_intent_id: String?,
    val client_secret: String?,
    val publishable_key: String?
)
