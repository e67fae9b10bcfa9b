/*
 * Wraps ApiClient.service.myCommunes() as a no-argument function, so each invoke builds a new Call
 * that can be run once.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.MyCommunesData
import retrofit2.Call

internal object MyCommunesRequest : () -> Call<ApiEnvelope<MyCommunesData>> {
    override fun invoke(): Call<ApiEnvelope<MyCommunesData>> = ApiClient.service.myCommunes()
}
