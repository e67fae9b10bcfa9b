/*
 * Builds a myPublications Call for the given query with the fixed values 60 and "brouillon". Each
 * invoke makes a new Call, since a Retrofit Call runs only once.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.MyPublicationsData
import retrofit2.Call

internal class MyDraftsRequest(
    private val query: String
) : () -> Call<ApiEnvelope<MyPublicationsData>> {
    override fun invoke(): Call<ApiEnvelope<MyPublicationsData>> =
        ApiClient.service.myPublications(60, query, "brouillon")
}
