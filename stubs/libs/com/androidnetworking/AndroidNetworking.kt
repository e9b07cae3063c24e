// Stand-in for Fast Android Networking (not served by the registries here): only the members this
// app calls, doing real HTTP through OkHttp.
package com.androidnetworking

import com.androidnetworking.common.ANRequest

object AndroidNetworking {
    /** A POST whose parameters go out as a form body. */
    @JvmStatic
    fun post(url: String) = ANRequest.PostRequestBuilder(url)

    /** A POST whose parameters and files go out as a multipart/form-data body. */
    @JvmStatic
    fun upload(url: String) = ANRequest.MultiPartBuilder(url)
}
