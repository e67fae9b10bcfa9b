/*
 * Builds a fresh communeInfos Call for the stored commune id on every invocation, so the same
 * request can be issued again.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.CommuneInfosData

import retrofit2.Call

internal class CommuneInfosRequest(private val communeId: Int) : () -> Call<ApiEnvelope<CommuneInfosData>> {
    override fun invoke(): Call<ApiEnvelope<CommuneInfosData>> = ApiClient.service.communeInfos(communeId)
}
