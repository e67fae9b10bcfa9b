/*
 * Pairs month fields and the active commune's id, name and postal code with LikePlusPlusRowDto
 * rows; every field may be null.
 */
package fr.cyviria.androidv4.api

data class LikePlusPlusData(
    val month: String?,
    val month_label: String?,
    val active_commune_id: Int?,
    val active_commune_nom: String?,
    val active_commune_code_postal: String?,
    val rows: List<LikePlusPlusRowDto>?
)
