/*
 * Builds a myPublications Call for the given query with 60 and "publie". It differs from the
 * drafts request only in that status string.
 */
package fr.cyviria.androidv4

import fr.cyviria.androidv4.api.ApiClient
import fr.cyviria.androidv4.api.ApiEnvelope
import fr.cyviria.androidv4.api.MyPublicationsData
import retrofit2.Call

internal class MyPublicationsRequest(
    private val query: String
) : () -> Call<ApiEnvelope<MyPublicationsData>> {
    override fun invoke(): Call<ApiEnvelope<MyPublicationsData>> =
        ApiClient.service.myPublications(60, query, "publie")
}
