/*
 * Holds one shared OkHttp and Retrofit client that keeps cookies per host and a bearer token in
 * SharedPreferences. initialize must run first. Until then the token reads as empty, token saves
 * and session clears do nothing, and cookies live only in memory. Each request goes through the
 * interceptor, which adds the stored token, and through the cookie jar, which merges response
 * cookies by name and drops expired ones. Both jar paths write the store back to preferences. The
 * Retrofit service is built on first use.
 */
package fr.cyviria.androidv4.api

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    // The system property cyviria.api.url points the app at another server, such as the stub.
    private val BASE_URL = System.getProperty("cyviria.api.url", "https://civic-portal.example/api/")
    private const val PREFS_NAME = "cyviria_api_session"
    private const val PREFS_AUTH_TOKEN = "auth_token"
    private const val PREFS_HOSTS = "cookie_hosts"

    private val cookieStore = mutableMapOf<String, MutableList<Cookie>>()
    private lateinit var preferences: SharedPreferences
    private var initialized = false

    private val cookieJar = object : CookieJar {
        @Synchronized override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val host = url.host
            // Indexing by name lets an incoming cookie replace the stored one with the same name:
            // stored {a, b} plus incoming {b', c} gives {a, b', c}.
            val existing = cookieStore[host].orEmpty().associateBy { it.name }.toMutableMap()
            cookies.forEach { incoming -> existing[incoming.name] = incoming }
            cookieStore[host] = existing.values.toMutableList()
            persistCookies()
        }

        @Synchronized override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val host = url.host
            val now = System.currentTimeMillis()
            // Expired cookies are removed from the map on every request, and the shortened list is
            // persisted so preferences lose them too.
            val active = cookieStore[host].orEmpty().filter { it.expiresAt >= now }
            cookieStore[host] = active.toMutableList()
            persistCookies()
            return active
        }
    }

    internal val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder().apply {
                // The token is read from preferences on each request, so saveAuthToken applies to
                // the next call without rebuilding the client.
                val token = authToken()
                if (token.isNotBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }.build()
            chain.proceed(request)
        }
        .retryOnConnectionFailure(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .build()

    val service: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            // Callbacks run on the main thread, as Retrofit does by itself on a device.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    fun initialize(context: Context) {
        // Repeat calls are ignored, so the preferences from the first context stay in use.
        if (initialized) return
        preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        restoreCookies()
        initialized = true
    }

    fun clearSession() {
        if (!initialized) return
        synchronized(cookieJar) { cookieStore.clear() }
        // One clear removes the token, the host list and every per-host cookie set, since all
        // share this preferences file.
        preferences.edit().clear().apply()
    }

    fun saveAuthToken(token: String?) {
        if (!initialized) return
        // A null token is stored as an empty string, which the interceptor treats as no token.
        preferences.edit().putString(PREFS_AUTH_TOKEN, token?.trim().orEmpty()).apply()
    }

    fun authToken(): String {
        if (!initialized) return ""
        return preferences.getString(PREFS_AUTH_TOKEN, "").orEmpty().trim()
    }

    private fun persistCookies() {
        if (!initialized) return
        val hosts = cookieStore.keys.toSet()
        val editor = preferences.edit()
        editor.putStringSet(PREFS_HOSTS, hosts)
        cookieStore.forEach { (host, cookies) ->
            editor.putStringSet(hostPrefKey(host), cookies.filter { it.expiresAt >= System.currentTimeMillis() }.map(Cookie::toString).toSet())
        }
        // Hosts from the previous save that are no longer in memory get their cookie keys removed,
        // so old per-host sets do not linger.
        preferences.getStringSet(PREFS_HOSTS, emptySet()).orEmpty().forEach { host ->
            if (host !in hosts) editor.remove(hostPrefKey(host))
        }
        editor.apply()
    }

    private fun restoreCookies() {
        cookieStore.clear()
        // Reference URL used only to parse the stored cookie strings.
        val httpUrl = "https://civic-portal.example/".toHttpUrl()
        preferences.getStringSet(PREFS_HOSTS, emptySet()).orEmpty().forEach { host ->
            val serialized = preferences.getStringSet(hostPrefKey(host), emptySet()).orEmpty()
            val cookies = serialized.mapNotNull { raw -> Cookie.parse(httpUrl, raw) }
                .filter { it.expiresAt >= System.currentTimeMillis() }
            // A host whose cookies have all expired stays out of the map, and the next persist
            // deletes its keys.
            if (cookies.isNotEmpty()) cookieStore[host] = cookies.toMutableList()
        }
    }

    /**
     * For example, host "a.b" maps to the key "cookie_host_a.b".
     */
    private fun hostPrefKey(host: String) = "cookie_host_$host"
}
