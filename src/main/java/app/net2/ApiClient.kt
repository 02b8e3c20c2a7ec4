/*
 * Builds and caches the app's HTTP stack: a base OkHttpClient with uniform timeouts and optional
 * masked body logging, a second client that adds TokenRefreshInterceptor on top of it, and a
 * Retrofit instance bound to the current server URL. Each cache uses double-checked locking: it
 * reads the @Volatile field first, then checks again inside synchronized(this). The first retrofit
 * access builds interceptedClient, which builds httpClient. The nested synchronized blocks on the
 * same object are reentrant.
 */
package app.net2

import app.auth.TokenRefreshInterceptor
import app.catalog.TimeoutConfig
import app.config.ServerConfig
import app.privacy.LogForwarder
import app.privacy.LogMasker
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Shared OkHttp and Retrofit instances.
 * - Timeouts come from TimeoutConfig.
 * - An HttpLoggingInterceptor at BODY level is installed when LogForwarder wants output;
 *   its lines are masked before they are forwarded.
 * - The Retrofit client adds TokenRefreshInterceptor and is rebuilt when the server URL changes.
 */
object ApiClient {

    // Lazily created, cached instances; creation is synchronized.
    @Volatile private var httpClientCache: OkHttpClient? = null
    @Volatile private var interceptedClientCache: OkHttpClient? = null
    @Volatile private var retrofitCache: Retrofit? = null
    /**
     * Holds the URL the cached Retrofit was built with. retrofit compares it with
     * ServerConfig.captainUrl on every access.
     */
    @Volatile private var baseUrl: String? = null

    /** Logging entrypoint: masks sensitive data, then hands the message to LogForwarder. */
    @JvmStatic
    fun logMessage(message: String) {
        // Every logged line, including request and response bodies, passes through LogMasker
        // before it reaches LogForwarder.
        LogForwarder.logNetwork(LogMasker.maskSensitive(message))
    }

    /**
     * Builds an OkHttpClient whose call, connect, read and write timeouts are all
     * TimeoutConfig.timeoutMillis, with body-level logging through [logMessage] when enabled.
     */
    @JvmStatic
    fun buildHttpClient(): OkHttpClient {
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            .callTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
            .connectTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
            .readTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
            .writeTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)

        // Install the log interceptor only if something would consume its output.
        if (LogForwarder.isLoggable() || LogForwarder.isEnabled()) {
            // The logging decision is made once per build. httpClient caches its result, so later
            // changes to LogForwarder's state neither add nor remove this interceptor on the
            // shared client.
            val loggingInterceptor: HttpLoggingInterceptor = HttpLoggingInterceptor(::logMessage)
                .setLevel(HttpLoggingInterceptor.Level.BODY)
            builder.addInterceptor(loggingInterceptor)
        }

        return builder.build()
    }

    /** Thread-safe lazily created shared OkHttpClient instance. */
    val httpClient: OkHttpClient
        get() {
            val cached: OkHttpClient? = httpClientCache
            if (cached != null) return cached

            synchronized(this) {
                val existing: OkHttpClient? = httpClientCache
                // This second check stops two threads that both saw null outside the lock from
                // building two clients.
                if (existing != null) return existing
                val built: OkHttpClient = buildHttpClient()
                httpClientCache = built
                return built
            }
        }

    /** Retrofit client on [interceptedClient]; rebuilt when ServerConfig.captainUrl changes. */
    val retrofit: Retrofit
        get() {
            val base: String = ServerConfig.captainUrl
            val cached: Retrofit? = retrofitCache
            // If captainUrl changes from A to B, the next access finds baseUrl A different from B
            // and builds a new Retrofit. Callers still holding the old instance keep using A.
            if (cached != null && baseUrl == base) return cached

            synchronized(this) {
                val cachedInStorage: Retrofit? = retrofitCache
                if (cachedInStorage != null && baseUrl == base) return cachedInStorage

                val builder: Retrofit.Builder = Retrofit.Builder()
                    .baseUrl(base)
                    .client(interceptedClient)
                    .addConverterFactory(GsonConverterFactory.create())

                val built: Retrofit = builder.build()
                baseUrl = base
                retrofitCache = built
                // This goes straight to LogForwarder rather than through logMessage, so it is not
                // masked.
                LogForwarder.logNetwork("Retrofit baseUrl=$base")
                return built
            }
        }

    /** Shared client derived from [httpClient] with TokenRefreshInterceptor added. */
    val interceptedClient: OkHttpClient
        get() {
            val cached: OkHttpClient? = interceptedClientCache
            if (cached != null) return cached

            synchronized(this) {
                val existing: OkHttpClient? = interceptedClientCache
                if (existing != null) return existing

                // newBuilder keeps httpClient's settings and interceptors. TokenRefreshInterceptor
                // is appended after any logging interceptor, so it runs after it in the
                // application interceptor chain.
                val client: OkHttpClient = httpClient.newBuilder()
                    .addInterceptor(TokenRefreshInterceptor())
                    .callTimeout(TimeoutConfig.timeoutMillis, TimeUnit.MILLISECONDS)
                    .build()

                interceptedClientCache = client
                return client
            }
        }
}
