/*
 * Holds three ids, publication_id, commentaire_id and active_commune_id; any or all of them may be
 * null.
 */
package fr.cyviria.androidv4.api

data class SimpleIdData(
    val publication_id: Int?,
    val commentaire_id: Int?,
    val active_commune_id: Int?
)
