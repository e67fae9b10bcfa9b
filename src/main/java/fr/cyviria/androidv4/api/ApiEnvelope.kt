/*
 * Generic response wrapper: success flag, optional message, typed payload.
 */
package fr.cyviria.androidv4.api

data class ApiEnvelope<T>(
    val ok: Boolean,
    val message: String?,
    val data: T,
)
