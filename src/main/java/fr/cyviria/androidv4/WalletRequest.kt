/*
 * Wraps the wallet summary call as a no-argument function, so each invoke returns a new Call to
 * enqueue.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.WalletData
import retrofit2.Call

internal object WalletRequest : () -> Call<ApiEnvelope<WalletData>> {
    override fun invoke(): Call<ApiEnvelope<WalletData>> = ApiClient.service.walletSummary()
}
