/*
 * Builds and caches the one Retrofit ApiService used for backend calls. Every request goes through
 * a single OkHttp interceptor, which relabels non-multipart bodies as JSON and adds the
 * Authorization header from AppConfig.token. It reads each response body once, reports 4xx and 5xx
 * responses to Crashlytics, and lets errorHandler take over selected server errors. When a request
 * throws, the interceptor reports the exception, tells errorHandler when there is no connection
 * and sends the request once more. instance() builds the service lazily from AppConfig.apiBaseUrl,
 * and changeEndPoint drops it so that the next call rebuilds it.
 */
package com.branotor.branotor.Utils.Networking

import android.Manifest.permission.ACCESS_NETWORK_STATE
import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresPermission
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.GsonBuilder
import com.branotor.branotor.AppConfig
import com.branotor.branotor.BranoTor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit

object API {
    /**
     * Null until the first instance() call and again after changeEndPoint.
     */
    private var api: ApiService? = null
    private var endPoint: String = ""
    /**
     * When null, server errors pass through unchanged and a missing connection is not reported.
     */
    var errorHandler: ErrorHandler? = null

    @SuppressLint("MissingPermission")
    @RequiresPermission(ACCESS_NETWORK_STATE)
    private fun isNetworkAvailable(context: Context): Boolean {
        // On API 23 and above it needs an active network with Wi-Fi, cellular, ethernet or
        // Bluetooth transport; older versions use NetworkInfo.isConnected. It is false when there
        // is no active network.
        var result = false
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            connectivityManager.run {
                connectivityManager.activeNetwork?.run {
                    connectivityManager.getNetworkCapabilities(this)?.run {
                        result = when {
                            hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                            hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                            hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                            hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> true
                            else -> false
                        }
                    }
                }
            }
        } else {
            connectivityManager.activeNetworkInfo?.run {
                result = isConnected
            }
        }

        return result
    }

    /**
     * shortPath is the full encodedPath, so these literals match only when the base URL's path is
     * /api/v1/. Translation errors never reach errorHandler; on other paths only codes of 500 and
     * above do.
     */
    fun shouldHandleError(shortPath: String, code: Int): Boolean {
        when(shortPath) {
            "/api/v1/ui/translations" -> {
                return false
            }
            else -> {
                return code >= 500
            }
        }
    }

    /**
     * The only caller passes 500, so in practice this just excludes the two listed paths.
     */
    fun shouldHandleNoInternetError(shortPath: String, code: Int): Boolean {
        when(shortPath) {
            "/api/v1/ui/translations",
            "/api/v1/push/next" -> {
                return false
            }
            else -> {
                return code >= 500
            }
        }
    }

    private fun createApiService(): ApiService {
        endPoint = AppConfig.apiBaseUrl
        val logging = HttpLoggingInterceptor()
        // BODY logs the full headers and bodies of every request and response.
        logging.level = HttpLoggingInterceptor.Level.BODY

        val httpClient = okhttp3.OkHttpClient.Builder()
            .readTimeout(20, TimeUnit.SECONDS)
            .connectTimeout(20, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .addInterceptor { chain ->
                val original = chain.request()

                // Custom Body
                var originalBody = original.body()
                val isMultipart =
                    originalBody?.contentType()?.type() == "multipart"

                // Only the media type changes, to application/json, and the bytes are copied as
                // they are; bodies with no content type and multipart bodies, which need their
                // boundary, are left untouched.
                if (originalBody != null && originalBody.contentType() != null && !isMultipart) {
                    originalBody = RequestBody.create(
                        MediaType.parse("application/json"),
                        getBodyBytes(originalBody)
                    )
                }

                val requestBuilder = original.newBuilder().method(original.method(), originalBody)
                // The token is read for every request, so a change to it takes effect without
                // rebuilding the client.
                AppConfig.token?.run {
                    requestBuilder.addHeader("Authorization", this)
                }
                val request = requestBuilder.build()

                val shortPath = request.url().encodedPath()

                try {
                    val response = chain.proceed(request)
                    // string() uses up the body stream, so every return path below has to attach a
                    // new body built from responseString.
                    val responseString = response.body()?.string()
                    if (response.code() >= 400) {
                        FirebaseCrashlytics.getInstance()
                            .recordException(java.lang.Exception("code: ${response.code()} response_string: ${responseString ?: "unknown"}"))

                    }
                    // Any status other than 200 counts here, including 201 and 204. Example: a 503
                    // from /api/v1/user/status passes shouldHandleError and goes to errorHandler.
                    if (responseString == null || response.code() != 200) {
                        // handle error
                        if (shouldHandleError(shortPath, response.code())) {
                            if (errorHandler?.handleError(responseString) == true) {
                                // Code 600 tells callers that errorHandler has already dealt with
                                // this error; the body read above is handed on afresh.
                                return@addInterceptor response.newBuilder()
                                    .code(600)
                                    .request(chain.request())
                                    .body(ResponseBody.create(response.body()?.contentType(), responseString ?: ""))
                                    .build()
                            }
                        }
                    }
                    // Otherwise the original status is kept and the text read above is handed on
                    // as a new body.
                    return@addInterceptor response.newBuilder()
                        .body(
                            ResponseBody.create(
                                response.body()?.contentType(),
                                responseString
                            )
                        )
                        .build()
                } catch (e: Exception) {
                    // Catches failures from proceed and from reading the body.
                    FirebaseCrashlytics.getInstance().recordException(e)
                    // No internet handler.
                    if (!isNetworkAvailable(BranoTor.context)) {
                        // The fixed 500 means only the path exclusions decide whether
                        // handleNoInternet runs.
                        if (shouldHandleNoInternetError(shortPath, 500)) {
                            errorHandler?.handleNoInternet()
                        }
                    }
                    // A single second attempt; if it also throws, the exception propagates out of
                    // the interceptor to the caller.
                    return@addInterceptor chain.proceed(request)
                }
            }
            .build()

        // Null fields are written as JSON null rather than left out.
        val gson = GsonBuilder().serializeNulls().create()

        val retrofit = Retrofit.Builder()
            .baseUrl(endPoint)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(ApiService::class.java)
    }

    @Throws(IOException::class)
    fun getBodyBytes(body: RequestBody): ByteArray {
        // contentLength() must be known and fit in an Int, since the array is sized from it and
        // filled by one read from the buffer.
        val out = ByteArray(body.contentLength().toInt())
        val bufferedSink = Buffer()
        body.writeTo(bufferedSink)
        bufferedSink.read(out)
        bufferedSink.close()
        return out
    }

    fun changeEndPoint() {
        // The next instance() call rebuilds the client, reading AppConfig.apiBaseUrl again.
        api = null
    }

    fun instance(): ApiService {
        // Built on first use and reused afterwards.
        api = api ?: run {
            createApiService()
        }
        return api!!
    }
}
