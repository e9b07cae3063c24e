// Stand-in for Fast Android Networking's error (the library is not served by the registries here):
// only the members this app reads.
package com.androidnetworking.error

/**
 * [errorCode] is the HTTP status when the server answered with one of 400 and above (or another
 * non-2xx code), and 0 when there was no answer or the answer was not a JSON object.
 */
class ANError(
    val errorCode: Int,
    private val errorBody: String?,
    private val errorDetail: String,
    cause: Throwable? = null
) : Exception(errorDetail, cause) {
    fun getErrorBody(): String? = errorBody

    fun getErrorDetail(): String = errorDetail
}
