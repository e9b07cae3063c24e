// Stand-in for Fast Android Networking's request and its builders (the library is not served by
// the registries here): only the members this app calls, doing real HTTP through OkHttp.
package com.androidnetworking.common

import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Dispatcher
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.Executors

/** One HTTP call, run on OkHttp's threads; its answer is handed to the listener on the main thread. */
class ANRequest private constructor(
    private val url: String,
    private val headers: Map<String, String>,
    private val body: () -> RequestBody
) {
    fun getAsJSONObject(listener: JSONObjectRequestListener) {
        val call = try {
            val request = Request.Builder().url(url).post(body()).apply {
                headers.forEach { (name, value) -> header(name, value) }
            }.build()
            client.newCall(request)
        } catch (e: IllegalArgumentException) {
            // A malformed URL or header, or an empty multipart body, never reaches the network:
            // reported like a failed connection.
            return noAnswer(listener, e)
        } catch (e: IllegalStateException) {
            return noAnswer(listener, e)
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = noAnswer(listener, e)

            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                val text = try {
                    response.use { it.body?.string() }
                } catch (e: IOException) {
                    return noAnswer(listener, e)
                }
                val json = if (response.isSuccessful) text?.let { runCatching { JSONObject(it) }.getOrNull() } else null
                when {
                    json != null -> deliver { listener.onResponse(json) }
                    !response.isSuccessful -> deliver { listener.onError(ANError(code, text, "server answered HTTP $code")) }
                    else -> deliver { listener.onError(ANError(0, text, "the answer is not a JSON object")) }
                }
            }
        })
    }

    /** Parameters go out as application/x-www-form-urlencoded. */
    class PostRequestBuilder(private val url: String) {
        private val headers = LinkedHashMap<String, String>()
        private val params = ArrayList<Pair<String, String>>()

        fun addHeaders(headerMap: Map<String, String?>) = apply {
            headerMap.forEach { (name, value) -> if (value != null) headers[name] = value }
        }

        fun addBodyParameter(key: String, value: String?) = apply {
            if (value != null) params.add(key to value)
        }

        /**
         * The priority is ignored in this stub and the request goes straight to OkHttp's queue,
         * unlike Fast Android Networking, which orders waiting requests by priority.
         */
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest(url, headers.toMap(), params.toList().let { list ->
            { FormBody.Builder().apply { list.forEach { (k, v) -> add(k, v) } }.build() }
        })
    }

    /** Parameters and files go out as multipart/form-data. */
    class MultiPartBuilder(private val url: String) {
        private val headers = LinkedHashMap<String, String>()
        private val params = ArrayList<Pair<String, String>>()
        private val files = ArrayList<Pair<String, File>>()

        fun addHeaders(headerMap: Map<String, String?>) = apply {
            headerMap.forEach { (name, value) -> if (value != null) headers[name] = value }
        }

        fun addMultipartParameter(key: String, value: String?) = apply {
            if (value != null) params.add(key to value)
        }

        fun addMultipartFile(key: String, file: File?) = apply {
            if (file != null) files.add(key to file)
        }

        /**
         * As with the form builder, the priority is ignored here, unlike the library, which uses
         * it to order waiting requests.
         */
        fun setPriority(priority: Priority) = this

        fun build() = ANRequest(url, headers.toMap(), (params.toList() to files.toList()).let { (ps, fs) ->
            {
                MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                    ps.forEach { (k, v) -> addFormDataPart(k, v) }
                    fs.forEach { (k, f) -> addFormDataPart(k, f.name, f.asRequestBody(contentType(f).toMediaType())) }
                }.build()
            }
        })

        private fun contentType(file: File): String =
            URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
    }

    private companion object {
        val client: OkHttpClient = OkHttpClient.Builder()
            .dispatcher(Dispatcher(Executors.newCachedThreadPool { task ->
                Thread(task, "AndroidNetworking").apply { isDaemon = true }
            }))
            .build()

        fun noAnswer(listener: JSONObjectRequestListener, e: Exception) =
            deliver { listener.onError(ANError(0, null, "connection error: ${e.message}", e)) }

        fun deliver(action: () -> Unit) {
            Handler(Looper.getMainLooper()).post(action)
        }
    }
}
