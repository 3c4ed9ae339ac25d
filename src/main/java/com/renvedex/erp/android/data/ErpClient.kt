/*
 * Talks to the ERP server's /api/ endpoints over HttpURLConnection, sharing one in-memory cookie
 * store and one CSRF token across every call. request, directory and identity all go through
 * exchange, which holds the client lock and retries a non-GET once after a CSRF rejection.
 * exchangeOnce fetches a token on demand, sends the stored cookies, reads JSON or raw bytes, and
 * turns non-2xx replies into ErpFailure. The auth cookie is reported to the saved callback as a
 * JSON array that restore can read back, and a 401 wipes the whole session. normalizeServer checks
 * a base URL before a client is built from it.
 */
package com.renvedex.erp.android.data

import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class ErpClient(
    val base: String,
    private val saved: (String) -> Unit = {},
) {
    // A null store means the default in-memory store; cookies are accepted only from the host that
    // set them.
    private val cookies = CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER)

    // An empty value means no token is held, so the next non-GET fetches one first.
    private var csrfHeader = ""

    private var csrf = ""

    // Takes the JSON array written through saved. It replaces every cookie, drops the token, and
    // re-adds only entries that have not expired. The ttl uses integer seconds: an expiry 90,500
    // ms ahead gives 90, while one under a second ahead gives 0 and is skipped.
    @Synchronized
    fun restore(serialized: String) {
        cookies.cookieStore.removeAll()
        csrf = ""
        csrfHeader = ""
        val entries = JSONArray(serialized)
        for (i in 0 until entries.length()) {
            val entry = entries.getJSONObject(i)
            val ttl = (entry.getLong("expires") - System.currentTimeMillis()) / 1000
            if (ttl <= 0) {
                continue
            }
            val cookie = HttpCookie(entry.getString("name"), entry.getString("value"))
            cookie.path = "/"
            cookie.maxAge = ttl
            cookie.secure = entry.optBoolean("secure")
            cookie.setHttpOnly(true)
            cookie.version = 0
            // Each cookie is bound to the base URI with path "/", so it is sent on every /api/
            // request.
            cookies.cookieStore.add(URI(base), cookie)
        }
    }

    @Synchronized
    fun clear() {
        cookies.cookieStore.removeAll()
        csrf = ""
        csrfHeader = ""
        // Sending "[]" empties the saved copy as well, so a later restore brings back nothing.
        saved("[]")
    }

    // Sends a GET when there is no body and a POST otherwise. A JSON array or other non-object
    // reply becomes ErpFailure with status 200.
    fun request(path: String, body: JSONObject? = null): JSONObject =
        exchange(path, if (body == null) "GET" else "POST", body) as? JSONObject
            ?: throw ErpFailure(200, "INVALID_RESPONSE", "Expected an ERP response object.")

    // The lock is reentrant, which matters because exchangeOnce calls request for the token while
    // the lock is held. Only one retry happens, and a second failure propagates.
    @Synchronized
    fun exchange(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        rawBody: ByteArray? = null,
        contentType: String = "application/json; charset=UTF-8",
        binary: Boolean = false,
    ): Any? =
        try {
            exchangeOnce(path, method, body, rawBody, contentType, binary)
        } catch (error: ErpFailure) {
            if (method != "GET" && error.status == 403 && error.code == "CSRF_REJECTED") {
                // Clearing the token makes the retry fetch a fresh one.
                csrf = ""
                csrfHeader = ""
                exchangeOnce(path, method, body, rawBody, contentType, binary)
            } else {
                throw error
            }
        }

    private fun exchangeOnce(
        path: String,
        method: String,
        body: JSONObject?,
        rawBody: ByteArray?,
        contentType: String,
        binary: Boolean,
    ): Any? {
        // Throws IllegalArgumentException for any other path, which keeps requests on the base
        // host.
        require(path.startsWith("/api/") && !path.contains("://"))
        // Non-GET requests need a CSRF token; fetch one if none is held yet.
        if (method != "GET" && csrf.isEmpty()) {
            // The bootstrap is a GET, so it never needs a token itself and cannot recurse.
            val bootstrap = request("/api/v1/auth/csrf")
            csrfHeader = bootstrap.getString("headerName")
            csrf = bootstrap.getString("token")
        }
        val uri = URI("$base$path")
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15000
        connection.readTimeout = 20000
        // Redirects are not followed, so a 3xx reply reaches the status check as a failure.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", if (binary) "*/*" else "application/json")
        for ((name, values) in cookies.get(uri, emptyMap())) {
            connection.setRequestProperty(name, values.joinToString("; "))
        }
        try {
            // The JDK's HttpURLConnection (a JVM host, unlike Android's) refuses PATCH: it then goes
            // as POST with the method in X-HTTP-Method-Override.
            try { connection.requestMethod = method } catch (refused: java.net.ProtocolException) { connection.requestMethod = "POST"; connection.setRequestProperty("X-HTTP-Method-Override", method) }
            if (method != "GET") {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", contentType)
                connection.setRequestProperty(csrfHeader, csrf)
                // rawBody takes priority. A non-GET with neither body nor rawBody sends "{}".
                val payload = rawBody ?: (body ?: JSONObject()).toString().toByteArray()
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            val status = connection.responseCode
            // The null key holds the status line, so it is removed before the headers reach
            // CookieManager.
            cookies.put(uri, connection.headerFields.filterKeys { it != null })
            for (entries in connection.headerFields.filterKeys { it.equals("Set-Cookie", true) }.values) {
                // Only RENVEDEX_AUTH is persisted, and each one overwrites the saved copy. A
                // cookie with maxAge 3600 saves expires = now + 3,600,000. A cookie with a blank
                // value or non-positive maxAge (including -1, meaning no lifetime) saves "[]".
                for (cookie in entries.flatMap { HttpCookie.parse(it) }.filter { it.name == "RENVEDEX_AUTH" }) {
                    val serialized = JSONArray()
                    if (cookie.maxAge > 0 && cookie.value.isNotEmpty()) {
                        serialized.put(
                            JSONObject()
                                .put("name", cookie.name)
                                .put("value", cookie.value)
                                .put("secure", cookie.secure)
                                .put("expires", System.currentTimeMillis() + cookie.maxAge * 1000),
                        )
                    }
                    saved(serialized.toString())
                }
            }
            // errorStream can be null, which the safe calls below turn into an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            if (binary && status in 200..299) {
                // Only successful binary replies come back as bytes; error replies are still
                // parsed as JSON.
                return stream?.use { it.readBytes() } ?: ByteArray(0)
            }
            val response = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // nextValue may yield an object, an array or a plain value; a blank body becomes an
            // empty object.
            val json = if (response.isBlank()) JSONObject() else try {
                JSONTokener(response).nextValue()
            } catch (_: Exception) {
                throw ErpFailure(status, "INVALID_RESPONSE", "ERP returned an unexpected response. Check the server URL.")
            }
            if (status !in 200..299) {
                if (status == 401) {
                    // A 401 drops the cookies, the token and the saved copy before the failure is
                    // thrown.
                    clear()
                }
                // When the body is not an object, or lacks the keys, the failure falls back to
                // code "HTTP_404" and message "ERP request failed (404)." for a 404.
                val errorBody = json as? JSONObject
                throw ErpFailure(
                    status,
                    errorBody?.optString("code", "HTTP_$status") ?: "HTTP_$status",
                    errorBody?.optString("message", "ERP request failed ($status).") ?: "ERP request failed ($status).",
                )
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    // A business or store that lacks code, name or stores throws JSONException.
    fun directory(): List<BusinessOption> =
        request("/api/v1/auth/login-options").getJSONArray("businesses").let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val stores = item.getJSONArray("stores")
                BusinessOption(
                    item.getString("code"),
                    item.getString("name"),
                    (0 until stores.length()).map { storeIndex ->
                        val store = stores.getJSONObject(storeIndex)
                        StoreOption(store.getString("code"), store.getString("name"))
                    },
                )
            }
        }

    // Authorities may be objects carrying an "authority" key or plain values. Missing store, lock
    // and password flags default to empty strings or false.
    fun identity(): Identity =
        request("/api/v1/auth/me").let { me ->
            val authorities = me.getJSONArray("authorities")
            Identity(
                displayName = me.getString("displayName"),
                store = me.optString("storeName", ""),
                storeId = me.optString("storeId", ""),
                permissions = (0 until authorities.length()).map { index ->
                    val authority = authorities.get(index)
                    if (authority is JSONObject) authority.getString("authority") else authority.toString()
                }.toSet(),
                locked = me.optBoolean("sessionLocked"),
                passwordChange = me.optBoolean("forcePasswordChange"),
                userId = me.optString("userId"),
            )
        }
}

/**
 * Trailing slashes are trimmed, so base + "/api/..." joins with a single slash. Plain http is
 * allowed only when allowHttp is true.
 */
fun normalizeServer(input: String, allowHttp: Boolean): String {
    val parsed = try {
        URI(input.trim())
    } catch (_: Exception) {
        throw IllegalArgumentException("Enter a valid ERP server URL.")
    }
    require(parsed.host != null && parsed.userInfo == null && parsed.query == null && parsed.fragment == null) {
        "Use the ERP server URL without credentials, query or fragment."
    }
    require(parsed.scheme == "https" || allowHttp && parsed.scheme == "http") {
        "Use an HTTPS ERP server URL."
    }
    // -1 means no port was given.
    require(parsed.port == -1 || parsed.port in 1..65535) { "Invalid server port." }
    return parsed.toString().trimEnd('/')
}
