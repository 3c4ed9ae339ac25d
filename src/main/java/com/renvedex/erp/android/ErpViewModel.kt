/*
 * Holds the app's ERP session as Compose-observable state and drives it through one shared
 * ErpClient. Construction runs connect, which builds a client for the server, restores the vault's
 * saved session for that URL, loads the business directory and, when a session was saved, the
 * signed-in identity. Sign-in, unlock, password change, logout, refresh and dashboard filtering
 * pass through operation, which ignores a call while another is busy. Screens call api, json,
 * download, upload and productImage directly, and there a 401, 423 or 428 status clears the
 * session, marks it locked or demands a password change.
 */
package com.renvedex.erp.android

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.LruCache
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renvedex.erp.android.data.BusinessOption
import com.renvedex.erp.android.data.ErpClient
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.android.data.Identity
import com.renvedex.erp.android.data.SessionVault
import com.renvedex.erp.android.data.normalizeServer
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ErpViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Sessions are kept per server URL, and each client created in connect saves its session back
     * under that same URL through its callback.
     */
    private val vault = SessionVault(application)
    /**
     * Stays null until connect assigns it, so every request path goes through requireNotNull and
     * fails before then.
     */
    private var client: ErpClient? = null
    var server by mutableStateOf("https://backoffice.example"); private set
    var directory by mutableStateOf(emptyList<BusinessOption>()); private set
    var identity by mutableStateOf<Identity?>(null); private set
    var business by mutableStateOf(""); private set
    var dashboard by mutableStateOf<JSONObject?>(null); private set
    var dashboardFrom by mutableStateOf<LocalDate?>(null); private set
    var dashboardTo by mutableStateOf<LocalDate?>(null); private set
    /**
     * Only the start date decides the label, so a range with a start and no end still reads as
     * custom.
     */
    val dashboardPeriodLabel: String get() = if (dashboardFrom == null) "Today" else "Custom dates"
    /**
     * The new dates are stored only after the request returns, so a failed filter keeps the old
     * range shown alongside the old figures.
     */
    fun filterDashboard(from: LocalDate?, to: LocalDate?) = operation { val path = dashboardPath(from, to); val result = io { requireNotNull(client).request(path) }; dashboardFrom = from; dashboardTo = to; dashboard = result }
    var error by mutableStateOf<String?>(null); private set
    var busy by mutableStateOf(false); private set
    var connected by mutableStateOf(false); private set
    /**
     * With the default entry size this caps the cache at 24 bitmaps, whatever their pixel size.
     */
    private val productImages = LruCache<String, Bitmap>(24)
    /**
     * Runs inside operation, so a user action issued while this first connect is still busy is
     * dropped.
     */
    init { connect() }
    // Runs one request at a time; failures update the session state and set a user-facing message.
    private fun operation(block: suspend () -> Unit) { if (busy) return; viewModelScope.launch { busy = true; error = null; try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { when ((e as? ErpFailure)?.status) { 401 -> { identity = null; business = ""; dashboard = null }; 423 -> { dashboard = null; identity = identity?.copy(locked = true) }; 428 -> { dashboard = null; identity = identity?.copy(passwordChange = true) } }; error = when(e) { is SocketTimeoutException -> "ERP took too long to respond. Check the connection before retrying."; is IOException -> "Cannot reach the ERP server. Check your network and try again."; else -> e.message ?: "Unable to complete this request." } } finally { busy = false } } }
    /**
     * Moves the blocking client call to the IO dispatcher and resumes on the caller's context, so
     * the state writes after it happen back in viewModelScope.
     */
    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }
    /**
     * When the normalized URL differs from the current server, the old client is cleared and the
     * session state reset. The server and vault entry change only after the directory loads, so a
     * failed load keeps the previous server. A saved session of "[]" counts as none, and a 401
     * while loading the identity leaves the user signed out without an error.
     */
    fun connect() = operation { val url = normalizeServer("https://backoffice.example", false); if (url != server) { client?.clear(); identity = null; business = ""; dashboard = null }; connected = false; directory = emptyList(); val next = ErpClient(url) { vault.save(url, it) }; val session = vault.load(url); next.restore(session); client = next; val list = io { next.directory() }; server = url; vault.setServer(url); directory = list; connected = true; if (list.isEmpty()) error = "No businesses are available for sign-in. Please contact your ERP administrator."; if (session != "[]") { try { loadIdentity() } catch (e: ErpFailure) { if (e.status != 401) throw e } } }
    /**
     * A blank store code is sent as null and the username is trimmed. The date range is reset
     * before loadIdentity, so a fresh sign-in shows today.
     */
    fun login(tenant: String, store: String, username: String, password: String) = operation { io { requireNotNull(client).request("/api/v1/auth/login", JSONObject().put("tenantCode", tenant).put("storeCode", store.ifBlank { null }).put("username", username.trim()).put("password", password).put("deviceName", "Android ${Build.MODEL}")) }; dashboardFrom = null; dashboardTo = null; loadIdentity() }
    /**
     * Stops after the identity when it is locked or needs a password change, so the profile and
     * dashboard are not requested. The dashboard is fetched only with REPORT_SALES_VIEW and is
     * null otherwise.
     */
    private suspend fun loadIdentity() { val active = requireNotNull(client); val me = io { active.identity() }; identity = me; if (me.locked || me.passwordChange) { dashboard = null; return }; business = io { active.request("/api/v1/business/profile").getString("businessName") }; dashboard = if (me.permissions.contains("REPORT_SALES_VIEW")) io { active.request(dashboardPath(dashboardFrom, dashboardTo)) } else null }
    fun refresh() = operation { loadIdentity() }
    /**
     * Reloading the identity afterwards is what clears the locked flag set by a 423.
     */
    fun unlock(credential: String) = operation { io { requireNotNull(client).request("/api/v1/auth/session/unlock", JSONObject().put("credential", credential)) }; loadIdentity() }
    fun changePassword(current: String, next: String) = operation { io { requireNotNull(client).request("/api/v1/auth/password", JSONObject().put("currentPassword", current).put("newPassword", next)) }; loadIdentity() }
    /**
     * Local state is cleared only after the server accepts the logout; a failure leaves the
     * session in place.
     */
    fun logout() = operation { io { requireNotNull(client).request("/api/v1/auth/logout", JSONObject()) }; client?.clear(); identity = null; business = ""; dashboard = null }
    /**
     * Skips the busy guard, switches to Main only to update state, then rethrows so the calling
     * screen still sees the failure. Only a 401 sets the error message.
     */
    suspend fun api(path: String, method: String = "GET", body: JSONObject? = null): Any? = withContext(Dispatchers.IO) { try { requireNotNull(client).exchange(path, method, body) } catch (failure: ErpFailure) { withContext(Dispatchers.Main) { if (failure.status == 401) { identity = null; business = ""; dashboard = null; error = failure.message } else if (failure.status == 423) { identity = identity?.copy(locked = true); dashboard = null } else if (failure.status == 428) { identity = identity?.copy(passwordChange = true); dashboard = null } }; throw failure } }
    /** The api call for callers that expect a JSON object back; a Kotlin map body is sent as a JSON object. */
    suspend fun json(path: String, method: String, body: JSONObject): JSONObject = api(path, method, body) as JSONObject
    /**
     * Each map entry becomes a string field of the JSON object.
     */
    suspend fun json(path: String, method: String, body: Map<String, String>): JSONObject = json(path, method, JSONObject(body))
    /** Clears the last error message before a screen tries its request again. */
    fun retry() { error = null }
    suspend fun download(path: String, method: String = "GET", body: JSONObject? = null): ByteArray = withContext(Dispatchers.IO) { requireNotNull(client).exchange(path, method, body, binary = true) as ByteArray }
    // Cached per server, user and store; decoded with a power-of-two sample so neither side exceeds 256 px.
    suspend fun productImage(path: String): Bitmap? = withContext(Dispatchers.IO) { require(path.startsWith("/api/v1/touch-pos/images/")); val key = "$server|${identity?.userId}|${identity?.storeId}|$path"; productImages[key]?.let { return@withContext it }; val bytes = download(path); val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds); var sample = 1; while (bounds.outWidth / sample > 256 || bounds.outHeight / sample > 256) sample *= 2; BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })?.also { productImages.put(key, it) } }
    /**
     * Filename characters other than letters, digits, dot, underscore and hyphen become
     * underscores, so "my photo.jpg" is sent as "my_photo.jpg". The random boundary separates the
     * single part from the closing marker.
     */
    suspend fun upload(path: String, method: String, field: String, name: String, type: String, bytes: ByteArray): Any? = withContext(Dispatchers.IO) { val boundary = "om-${UUID.randomUUID()}"; val safe = name.replace(Regex("[^a-zA-Z0-9._-]"), "_"); val body = ByteArrayOutputStream().apply { write("--$boundary\r\nContent-Disposition: form-data; name=\"$field\"; filename=\"$safe\"\r\nContent-Type: $type\r\n\r\n".toByteArray()); write(bytes); write("\r\n--$boundary--\r\n".toByteArray()) }.toByteArray(); requireNotNull(client).exchange(path, method, rawBody = body, contentType = "multipart/form-data; boundary=$boundary") }
}

/**
 * The dashboard reads the sales dashboard report: today when no start date is chosen, and a
 * single day when no end date is.
 */
fun dashboardPath(from: LocalDate?, to: LocalDate?): String {
    val start = from ?: LocalDate.now()
    // With both dates null this gives today to today; with only a start date, both ends are that
    // start.
    return "/api/v1/reports/sales-dashboard?from=$start&to=${to ?: start}"
}
