package com.bravazo.sharedlibrary

import com.bravazo.dropfolio.R
import com.bravazo.dropfolio.exceptions.UserException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

object HttpUtils {
    /** The app's one HTTP client (media data sources and small requests share its pool). */
    @JvmField
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * POSTs body (already form-encoded, "a=1&b=2") to url with headers and returns the response
     * text. A non-2xx answer is thrown as a UserException (error_internet, with the HTTP code).
     */
    @JvmStatic
    @Throws(IOException::class, UserException::class)
    fun postForm(url: String, headers: Map<String, String>?, body: String): String {
        val builder = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/x-www-form-urlencoded".toMediaType()))
        if (SharedConstants.USERAGENT.isNotEmpty())
            builder.header("User-Agent", SharedConstants.USERAGENT)
        headers?.forEach { (k, v) -> builder.header(k, v) }
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string() ?: ""
            if (!response.isSuccessful)
                throw UserException(response.code, R.string.error_internet, IOException("HTTP ${response.code} from $url: $text"))
            return text
        }
    }
}
