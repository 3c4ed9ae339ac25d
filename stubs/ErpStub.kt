/*
 * Plain stand-in for the ERP backend, used by the app's tests and by the start command. It is not
 * the real server: it keeps what the app sends in memory and answers from that and from
 * stubs/seed.json, computing every answer from its data and the request.
 *
 * Start: ErpStub.start() in the JVM that runs the app (later calls do nothing), ErpStub.reset()
 * between tests. That JVM needs
 *   -Djdk.net.hosts.file=stubs/hosts
 *   -Djavax.net.ssl.trustStore=stubs/erp-stub.p12 -Djavax.net.ssl.trustStorePassword=changeit
 * so that https://backoffice.example reaches this server on 127.0.0.1:443 (port 443 needs root).
 * System properties: erp.stub.dir (folder of seed.json and erp-stub.p12, default "stubs" in the
 * working directory), erp.stub.port (default 443).
 *
 * Adding an endpoint takes one call in a registrar such as authRoutes() below (or in another file
 * of this package, listed in init):
 *   get("/api/v1/things/{id}", need = "THING_VIEW") { c -> find("things", c.p("id")) ?: notFound("thing") }
 * A path is a regex over the raw path; {name} stands for one URL-decoded segment (c.p("name")).
 * Handlers return a JSONObject, a JSONArray, a Raw (bytes) or null (= {}), and throw fail(...) for
 * the {code, message} errors the app reads.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.lang.management.ManagementFactory
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.management.Attribute
import javax.management.AttributeList
import javax.management.AttributeNotFoundException
import javax.management.DynamicMBean
import javax.management.MBeanInfo
import javax.management.ObjectName
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object ErpStub {
    const val AUTH_COOKIE = "RENVEDEX_AUTH"
    const val CSRF_HEADER = "X-CSRF-TOKEN"
    private const val STORE_PASSWORD = "changeit"

    /** Who may call a route: anyone; any signed-in session, even locked; an active session. */
    enum class Access { PUBLIC, SESSION, ACTIVE }

    class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

    /** A non-JSON answer (image, CSV...). */
    class Raw(val bytes: ByteArray, val contentType: String)

    class Session(
        val token: String, val userId: String, val businessCode: String, var storeId: String,
        val deviceName: String, val createdAt: Long, var lastSeen: Long, var locked: Boolean,
    )

    class Route(val method: String, val pattern: Regex, val names: List<String>, val access: Access, val need: String?, val handler: (Call) -> Any?)

    /** One request: path parameters, query, JSON body, session; handlers may set status and headers. */
    class Call(val exchange: HttpExchange, val method: String, val path: String, val params: Map<String, String>, val groups: List<String>, val query: Map<String, String>) {
        var status = 200
        var session: Session? = null
        val raw: ByteArray by lazy { exchange.requestBody.readBytes() }
        val body: JSONObject by lazy {
            val text = String(raw, Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (e: Exception) {
                if (exchange.requestHeaders.getFirst("Content-Type").orEmpty().contains("json")) bad("INVALID_JSON", "Send a JSON object.") else JSONObject()
            }
        }
        /** Path parameter {name}, URL-decoded. */
        fun p(name: String): String = params.getValue(name)
        /** Query parameter, trimmed; null when absent or blank. */
        fun q(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }
        fun header(name: String, value: String) = exchange.responseHeaders.add(name, value)
        val s: Session get() = session ?: fail(401, "UNAUTHENTICATED", "Sign in again.")
        val user: JSONObject get() = find("users", s.userId) ?: fail(401, "UNAUTHENTICATED", "Sign in again.")
        val business: JSONObject get() = rows("businesses").first { str(it, "code") == s.businessCode }
        val store: JSONObject get() = find("stores", s.storeId)!!
        val authorities: Set<String> get() = authoritiesOf(user, s.storeId)
        /** True when the user holds any of the '|'-separated authorities at the session's store. */
        fun has(authority: String) = authority.split('|').any { it in authorities }
    }

    // ---------------------------------------------------------------- state
    private val lock = Any()
    private val routes = mutableListOf<Route>()
    /** Collections by name ("users", "sales"...), loaded from the seed's top-level arrays. */
    val db: MutableMap<String, MutableList<JSONObject>> = linkedMapOf()
    var settings = JSONObject(); private set
    private val sessions = mutableMapOf<String, Session>()
    private val csrfTokens = mutableSetOf<String>()
    private var clockSkew = 0L
    private var loaded = false
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private val random = SecureRandom()

    val dir: File get() = File(System.getProperty("erp.stub.dir", "stubs"))
    fun now(): Long = System.currentTimeMillis() + clockSkew
    fun today(): LocalDate = LocalDate.now()

    init {
        authRoutes()
        reportRoutes()
        returnsRoutes()
        shiftRoutes()
        customerCardRoutes()
        customerReportRoutes()
        purchasingRoutes()
        catalogueRoutes()
        customerRoutes()
        teamRoutes()
        employeeRoutes()
        insightRoutes()
        stockAuditRoutes()
        posRoutes()
        stockAdjustmentRoutes()
        stockTransferRoutes()
        inventoryRoutes()
    }

    // ---------------------------------------------------------------- lifecycle
    // The running server registers a JMX control so that a copy of this object loaded by another
    // class loader (e.g. a second Robolectric sandbox) neither binds the port twice nor resets
    // its own idle copy: it forwards reset/advanceClock/stop to the running one.
    private val control = ObjectName("stubs:type=ErpStub")
    private val mbeans get() = ManagementFactory.getPlatformMBeanServer()

    @Synchronized
    fun start() {
        if (server != null || mbeans.isRegistered(control)) return
        synchronized(lock) { if (!loaded) load() }
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "erp-stub.p12").inputStream().use { keys.load(it, STORE_PASSWORD.toCharArray()) }
        val kmf = runCatching { KeyManagerFactory.getInstance("SunX509", "SunJSSE") }.getOrElse { KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()) }
        kmf.init(keys, STORE_PASSWORD.toCharArray())
        val ssl = runCatching { SSLContext.getInstance("TLS", "SunJSSE") }.getOrElse { SSLContext.getInstance("TLS") }
        ssl.init(kmf.keyManagers, null, null)
        val port = System.getProperty("erp.stub.port", "443").toInt()
        pool = Executors.newFixedThreadPool(4) { r -> Thread(r, "erp-stub").apply { isDaemon = true } }
        // Created and started on a daemon thread: the server's dispatcher thread inherits that, so
        // the stand-in never keeps a JVM alive by itself.
        var failure: Throwable? = null
        Thread {
            try {
                val https = HttpsServer.create(InetSocketAddress(address(), port), 64)
                https.httpsConfigurator = HttpsConfigurator(ssl)
                https.createContext("/") { handle(it) }
                https.executor = pool
                https.start()
                server = https
            } catch (e: Throwable) {
                failure = e
            }
        }.apply { isDaemon = true; start(); join() }
        failure?.let { pool?.shutdownNow(); throw it }
        mbeans.registerMBean(Control(), control)
    }

    // Listens where the hosts file (-Djdk.net.hosts.file) puts the app's server name, so that
    // builds side by side can each use their own loopback address.
    private fun address(): String = System.getProperty("jdk.net.hosts.file")?.let(::File)?.takeIf { it.exists() }?.readLines()
        ?.map { it.trim().split(Regex("\\s+")) }?.firstOrNull { "backoffice.example" in it.drop(1) }?.first() ?: "127.0.0.1"

    /** Drops every stored row, session and CSRF token and reloads the seed file. */
    fun reset() = command("reset", 0)

    /** Moves the stand-in's clock forward, e.g. past the idle-lock limit. Reset sets it back. */
    fun advanceClock(minutes: Long) = command("advanceClock", minutes)

    @Synchronized
    fun stop() {
        val running = server ?: return run { if (mbeans.isRegistered(control)) command("stop", 0) }
        server = null
        running.stop(0)
        pool?.shutdownNow()
        runCatching { mbeans.unregisterMBean(control) }
    }

    private fun command(op: String, arg: Long) {
        if (server == null && mbeans.isRegistered(control)) mbeans.invoke(control, op, arrayOf<Any>(arg), arrayOf("long"))
        else perform(op, arg)
    }

    private fun perform(op: String, arg: Long) {
        when (op) {
            "reset" -> synchronized(lock) { load() }
            "advanceClock" -> synchronized(lock) { clockSkew += arg * 60_000 }
            "stop" -> stop()
        }
    }

    private class Control : DynamicMBean {
        override fun invoke(actionName: String, params: Array<out Any?>?, signature: Array<out String>?): Any? {
            perform(actionName, params?.firstOrNull() as? Long ?: 0); return null
        }
        override fun getMBeanInfo() = MBeanInfo(ErpStub::class.java.name, "ERP stand-in control", null, null, null, null)
        override fun getAttribute(attribute: String): Any = throw AttributeNotFoundException(attribute)
        override fun setAttribute(attribute: Attribute) = throw AttributeNotFoundException(attribute.name)
        override fun getAttributes(attributes: Array<out String>?) = AttributeList()
        override fun setAttributes(attributes: AttributeList?) = AttributeList()
    }

    // ---------------------------------------------------------------- seed
    private fun load() {
        val seed = JSONObject(File(dir, "seed.json").readText())
        db.clear(); sessions.clear(); csrfTokens.clear(); clockSkew = 0
        settings = seed.optJSONObject("settings") ?: JSONObject()
        for (name in seed.keys()) {
            val array = seed.optJSONArray(name) ?: continue
            db[name] = objects(array).map { JSONObject(it.toString()) }.toMutableList()
        }
        // Rows without an id get a fixed one, so ids stay the same across resets.
        for ((name, list) in db) list.forEachIndexed { i, row -> if (str(row, "id") == null) row.put("id", fixedId("$name/$i")) }
        prepareStores()
        prepareSales()
        prepareReturns()
        loaded = true
    }

    private fun fixedId(key: String) = UUID.nameUUIDFromBytes(key.toByteArray()).toString()

    /** Flattens businesses[].stores into the "stores" collection, each with its businessCode. */
    private fun prepareStores() {
        val stores = rows("stores")
        for (b in rows("businesses")) for (st in objects(b.optJSONArray("stores"))) {
            stores += JSONObject(st.toString()).put("businessCode", str(b, "code")).put("businessId", str(b, "id"))
        }
    }

    /** Resolves daysAgo/time to dates and computes line totals, bill totals and tenders. */
    private fun prepareSales() {
        for (sale in rows("sales")) {
            val store = storeByCode(str(sale, "businessCode"), str(sale, "storeCode")) ?: error("Unknown store in sale ${str(sale, "invoiceNumber")}")
            val date = today().minusDays(sale.optLong("daysAgo"))
            sale.put("invoiceId", str(sale, "id")).put("storeId", str(store, "id")).put("storeName", str(store, "name"))
                .put("businessDate", date.toString()).put("completedAt", "${date}T${str(sale, "time") ?: "12:00"}:00")
            if (str(sale, "status") == null) sale.put("status", "COMPLETED")
            var gross = 0.0; var discount = 0.0; var cost = 0.0
            objects(sale.optJSONArray("lines")).forEachIndexed { i, line ->
                val qty = line.optDouble("quantity", 0.0); val rate = line.optDouble("rate", 0.0); val disc = line.optDouble("discount", 0.0)
                if (str(line, "invoiceLineId") == null) line.put("invoiceLineId", fixedId("${str(sale, "invoiceNumber")}/$i"))
                line.put("lineTotal", num(qty * rate - disc)).put("returnedQuantity", 0)
                gross += qty * rate; discount += disc; cost += qty * line.optDouble("cost", 0.0)
            }
            val net = gross - discount
            sale.put("grossAmount", num(gross)).put("discountAmount", num(discount)).put("netAmount", num(net)).put("costAmount", num(cost))
            // The last tender takes whatever the others leave of the bill.
            val tenders = objects(sale.optJSONArray("tenders")).ifEmpty { listOf(JSONObject().put("mode", "CASH")).also { sale.put("tenders", JSONArray(it)) } }
            val others = tenders.dropLast(1).sumOf { it.optDouble("amount", 0.0) }
            tenders.last().put("amount", num(net - others))
        }
    }

    /** Links each return to its invoice and prices its lines at the invoice's net unit price and cost. */
    private fun prepareReturns() {
        for (ret in rows("returns")) {
            val sale = rows("sales").firstOrNull { str(it, "invoiceNumber") == str(ret, "invoiceNumber") } ?: error("Unknown invoice in return ${str(ret, "returnNumber")}")
            val date = today().minusDays(ret.optLong("daysAgo"))
            for (key in listOf("businessCode", "storeCode", "storeId", "storeName", "customerName", "invoiceId")) ret.put(key, sale.opt(key))
            ret.put("returnId", str(ret, "id")).put("businessDate", date.toString()).put("createdAt", "${date}T${str(ret, "time") ?: "12:00"}:00")
            if (str(ret, "status") == null) ret.put("status", "COMPLETED")
            var refund = 0.0; var cost = 0.0
            for (line in objects(ret.optJSONArray("lines"))) {
                val sold = objects(sale.optJSONArray("lines")).first { str(it, "skuCode") == str(line, "skuCode") }
                val qty = line.optDouble("quantity", 0.0)
                val amount = sold.optDouble("lineTotal") / sold.optDouble("quantity") * qty
                line.put("productName", str(sold, "productName")).put("invoiceLineId", str(sold, "invoiceLineId")).put("refundAmount", num(amount))
                if (str(ret, "status") == "COMPLETED") sold.put("returnedQuantity", num(sold.optDouble("returnedQuantity", 0.0) + qty))
                refund += amount; cost += qty * sold.optDouble("cost", 0.0)
            }
            ret.put("refundAmount", num(refund)).put("costAmount", num(cost))
        }
    }

    // ---------------------------------------------------------------- helpers for handlers
    fun rows(name: String): MutableList<JSONObject> = db.getOrPut(name) { mutableListOf() }
    fun find(name: String, id: String?): JSONObject? = rows(name).firstOrNull { id != null && str(it, "id") == id }
    fun insert(name: String, row: JSONObject): JSONObject { if (str(row, "id") == null) row.put("id", UUID.randomUUID().toString()); rows(name) += row; return row }
    fun remove(name: String, id: String): Boolean = rows(name).removeAll { str(it, "id") == id }
    /** Rows of a collection that belong to the session's business. */
    fun ofBusiness(name: String, c: Call): List<JSONObject> = rows(name).filter { str(it, "businessCode") == c.s.businessCode }
    fun storesOf(businessCode: String?): List<JSONObject> = rows("stores").filter { str(it, "businessCode") == businessCode }
    fun storeByCode(businessCode: String?, code: String?): JSONObject? = storesOf(businessCode).firstOrNull { str(it, "code").equals(code, ignoreCase = true) }

    /** A present, non-blank value as text; JSON null counts as absent. */
    fun str(o: JSONObject?, key: String): String? = o?.opt(key)?.takeUnless { it == JSONObject.NULL }?.toString()?.takeIf { it.isNotBlank() }
    fun objects(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    fun strings(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.get(it).toString() }
    /** Builds an object; lists become arrays, maps objects, null becomes JSON null. */
    fun json(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, wrap(v)) } }
    fun wrap(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Collection<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
        is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), wrap(x)) } }
        else -> v
    }
    /** A number rounded to 2 places: whole values as Long (1500), others as Double (12.5). */
    fun num(x: Double): Number = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).let { if (it.stripTrailingZeros().scale() <= 0) it.toLong() else it.toDouble() }
    fun error(code: String, message: String): JSONObject = JSONObject().put("code", code).put("message", message)
    fun fail(status: Int, code: String, message: String): Nothing = throw ApiError(status, code, message)
    fun bad(code: String, message: String): Nothing = fail(400, code, message)
    fun notFound(what: String = "record"): Nothing = fail(404, "NOT_FOUND", "The $what was not found.")
    fun token(): String = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Pages rows by query page (from 0) and size: {content, totalPages, totalElements, number, size, hasNext}. */
    fun page(rows: List<JSONObject>, c: Call, defaultSize: Int = 20, key: String = "content"): JSONObject {
        val size = (c.q("size")?.toIntOrNull() ?: defaultSize).coerceIn(1, 1000)
        val number = (c.q("page")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val totalPages = (rows.size + size - 1) / size
        val slice = rows.drop(number * size).take(size)
        return json(key to slice, "totalPages" to totalPages, "totalElements" to rows.size, "number" to number, "size" to size, "hasNext" to (number + 1 < totalPages))
    }

    /** A date query parameter (YYYY-MM-DD), or null when absent. */
    fun date(c: Call, name: String): LocalDate? = c.q(name)?.let { runCatching { LocalDate.parse(it) }.getOrNull() ?: bad("INVALID_DATE", "Use the YYYY-MM-DD form for $name.") }

    /** Authorities of a user signed in at a store: its own list plus active roles of tenant scope or of that store. */
    fun authoritiesOf(user: JSONObject, storeId: String?): Set<String> {
        val out = linkedSetOf<String>()
        out += strings(user.optJSONArray("authorities"))
        for (a in objects(user.optJSONArray("roleAssignments"))) {
            if (str(a, "scopeType") == "STORE" && str(a, "storeId") != storeId) continue
            val role = find("roles", str(a, "roleId"))?.takeIf { it.optBoolean("active", true) } ?: continue
            out += strings(role.optJSONArray("authorities"))
        }
        return out
    }

    /** Stores of the session's business where the user holds the permission (any of '|'). */
    fun authorizedStores(c: Call, permission: String): List<JSONObject> {
        val allowed = strings(c.user.optJSONArray("storeCodes"))
        return storesOf(c.s.businessCode).filter { st ->
            (allowed.isEmpty() || str(st, "code") in allowed) && permission.split('|').any { it in authoritiesOf(c.user, str(st, "id")) }
        }
    }

    // ---------------------------------------------------------------- routing
    fun route(method: String, path: String, access: Access = Access.ACTIVE, need: String? = null, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(path).map { it.groupValues[1] }.toList()
        routes += Route(method, Regex(path.replace(Regex("\\{(\\w+)}"), "(?<$1>[^/]+)")), names, access, need, handler)
    }
    fun get(path: String, access: Access = Access.ACTIVE, need: String? = null, handler: (Call) -> Any?) = route("GET", path, access, need, handler)
    fun post(path: String, access: Access = Access.ACTIVE, need: String? = null, handler: (Call) -> Any?) = route("POST", path, access, need, handler)
    fun put(path: String, access: Access = Access.ACTIVE, need: String? = null, handler: (Call) -> Any?) = route("PUT", path, access, need, handler)
    fun patch(path: String, access: Access = Access.ACTIVE, need: String? = null, handler: (Call) -> Any?) = route("PATCH", path, access, need, handler)
    fun delete(path: String, access: Access = Access.ACTIVE, need: String? = null, handler: (Call) -> Any?) = route("DELETE", path, access, need, handler)

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8)

    fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val eq = it.indexOf('=')
        if (eq < 0) URLDecoder.decode(it, Charsets.UTF_8) to "" else URLDecoder.decode(it.substring(0, eq), Charsets.UTF_8) to URLDecoder.decode(it.substring(eq + 1), Charsets.UTF_8)
    }

    private fun handle(ex: HttpExchange) {
        val (status, payload) = try {
            synchronized(lock) { if (!loaded) load(); dispatch(ex) }
        } catch (e: ApiError) {
            e.status to error(e.code, e.message ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            500 to error("STUB_ERROR", e.toString())
        }
        try {
            // A body refused unread (a rejected CSRF token) is read to its end first: left on the kept-alive
            // TLS connection, it could stall the client's next request there.
            ex.requestBody.readAllBytes()
            val bytes: ByteArray
            if (payload is Raw) {
                bytes = payload.bytes; ex.responseHeaders.set("Content-Type", payload.contentType)
            } else {
                bytes = (payload ?: JSONObject()).toString().toByteArray(Charsets.UTF_8); ex.responseHeaders.set("Content-Type", "application/json; charset=UTF-8")
            }
            ex.responseHeaders.set("Cache-Control", "no-store")
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Pair<Int, Any?> {
        val method = (ex.requestHeaders.getFirst("X-HTTP-Method-Override") ?: ex.requestMethod).uppercase()
        val path = ex.requestURI.rawPath
        val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
        if (matches.isEmpty()) fail(404, "NOT_FOUND", "The stand-in has no handler for $method $path.")
        val (route, match) = matches.firstOrNull { it.first.method == method } ?: fail(405, "METHOD_NOT_ALLOWED", "$method is not allowed on $path.")
        val params = route.names.associateWith { decode((match.groups as MatchNamedGroupCollection)[it]!!.value) }
        val c = Call(ex, method, path, params, match.groupValues.drop(1).map(::decode), parseQuery(ex.requestURI.rawQuery))
        if (method != "GET" && ex.requestHeaders.getFirst(CSRF_HEADER) !in csrfTokens) fail(403, "CSRF_REJECTED", "The request was rejected. Refresh and try again.")
        c.session = sessionOf(ex)
        if (route.access != Access.PUBLIC) {
            val s = c.s
            if (route.access == Access.ACTIVE) {
                if (s.locked) fail(423, "SESSION_LOCKED", "The session is locked. Unlock it to continue.")
                if (c.user.optBoolean("forcePasswordChange")) fail(428, "PASSWORD_CHANGE_REQUIRED", "Change your password to continue.")
                if (route.need != null && !c.has(route.need)) fail(403, "ACCESS_DENIED", "You do not have permission for this action.")
            }
            if (!s.locked) s.lastSeen = now()
        }
        return c.status to route.handler(c)
    }

    /** The session of the request's auth cookie; expired sessions are dropped, idle ones locked. */
    private fun sessionOf(ex: HttpExchange): Session? {
        // Java's CookieManager sends a Max-Age cookie in the RFC 2965 form:
        // $Version="1"; RENVEDEX_AUTH="value";$Path="/";$Domain="backoffice.example"
        val value = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';', ',') }.map { it.trim() }
            .firstOrNull { it.startsWith("$AUTH_COOKIE=") }?.substringAfter('=')?.trim('"') ?: return null
        val s = sessions[value] ?: return null
        val user = find("users", s.userId)
        if (user == null || !user.optBoolean("active", true) || now() - s.createdAt > settings.optLong("sessionMaxAgeSeconds", 28800) * 1000) {
            sessions.remove(value); return null
        }
        if (now() - s.lastSeen > settings.optLong("idleLockMinutes", 30) * 60_000) s.locked = true
        return s
    }

    private fun authCookie(value: String, maxAge: Long) = "$AUTH_COOKIE=$value; Path=/; Max-Age=$maxAge; Secure; HttpOnly"

    // ---------------------------------------------------------------- auth, session, business
    private fun authRoutes() {
        get("/api/v1/auth/csrf", Access.PUBLIC) { _ -> json("headerName" to CSRF_HEADER, "token" to token().also { csrfTokens += it }) }

        get("/api/v1/auth/login-options", Access.PUBLIC) { _ ->
            json("businesses" to rows("businesses").map { b ->
                json("code" to str(b, "code"), "name" to str(b, "name"), "stores" to storesOf(str(b, "code")).map { json("code" to str(it, "code"), "name" to str(it, "name")) })
            })
        }

        post("/api/v1/auth/login", Access.PUBLIC) { c ->
            val body = c.body
            val tenant = str(body, "tenantCode") ?: bad("VALIDATION_FAILED", "Choose a business.")
            val username = str(body, "username")?.trim() ?: bad("VALIDATION_FAILED", "Enter the username.")
            val business = rows("businesses").firstOrNull { str(it, "code").equals(tenant, ignoreCase = true) }
                ?: bad("INVALID_TENANT", "The business is not available for sign-in.")
            val code = str(business, "code")
            val store = str(body, "storeCode")?.let { storeByCode(code, it) ?: bad("INVALID_STORE", "The store does not belong to this business.") }
                ?: storesOf(code).firstOrNull() ?: bad("INVALID_STORE", "The business has no store.")
            val user = rows("users").firstOrNull { str(it, "businessCode") == code && str(it, "username").equals(username, ignoreCase = true) }
            if (user == null || !user.optBoolean("active", true) || str(user, "password") != body.opt("password")?.toString()) {
                // 400 rather than 401: the JDK's HttpURLConnection drops the body of a 401 answer to a
                // streamed POST, and the app shows this message.
                fail(400, "INVALID_CREDENTIALS", "Invalid username or password.")
            }
            val allowed = strings(user.optJSONArray("storeCodes"))
            if (allowed.isNotEmpty() && str(store, "code") !in allowed) fail(403, "STORE_NOT_AUTHORIZED", "You are not assigned to this store.")
            c.session?.let { sessions.remove(it.token) }
            val s = Session(token(), str(user, "id")!!, code!!, str(store, "id")!!, str(body, "deviceName") ?: "", now(), now(), user.optBoolean("lockOnSignIn"))
            sessions[s.token] = s
            c.header("Set-Cookie", authCookie(s.token, settings.optLong("sessionMaxAgeSeconds", 28800)))
            JSONObject()
        }

        get("/api/v1/auth/me", Access.SESSION) { c ->
            val u = c.user; val st = c.store; val b = c.business
            json(
                "userId" to str(u, "id"), "username" to str(u, "username"), "displayName" to str(u, "displayName"),
                "businessCode" to str(b, "code"), "businessName" to str(b, "name"),
                "storeId" to str(st, "id"), "storeCode" to str(st, "code"), "storeName" to str(st, "name"),
                "authorities" to c.authorities.toList(), "sessionLocked" to c.s.locked,
                "forcePasswordChange" to u.optBoolean("forcePasswordChange"), "deviceName" to c.s.deviceName,
            )
        }

        post("/api/v1/auth/session/unlock", Access.SESSION) { c ->
            if (c.body.opt("credential")?.toString() != str(c.user, "password")) fail(400, "INVALID_CREDENTIAL", "The credential is not correct.")
            c.s.locked = false; c.s.lastSeen = now()
            JSONObject()
        }

        post("/api/v1/auth/password", Access.SESSION) { c ->
            val user = c.user
            val current = c.body.opt("currentPassword")?.toString()
            val next = str(c.body, "newPassword").orEmpty()
            if (current != str(user, "password")) bad("INVALID_PASSWORD", "The current password is not correct.")
            if (next.length < 8) bad("PASSWORD_TOO_SHORT", "Use at least 8 characters for the new password.")
            if (next == current) bad("PASSWORD_REUSED", "Choose a password different from the current one.")
            user.put("password", next).put("forcePasswordChange", false)
            JSONObject()
        }

        post("/api/v1/auth/logout", Access.PUBLIC) { c ->
            c.session?.let { sessions.remove(it.token) }
            c.header("Set-Cookie", authCookie("", 0))
            JSONObject()
        }

        get("/api/v1/auth/authorized-stores") { c ->
            val stores = c.q("permission")?.let { authorizedStores(c, it) } ?: storesOf(c.s.businessCode)
            json("content" to stores.map { json("id" to str(it, "id"), "name" to str(it, "name"), "code" to str(it, "code")) })
        }

        get("/api/v1/business/profile") { c ->
            val b = c.business
            JSONObject(b.toString()).apply { remove("stores"); remove("id") }
                .put("businessId", str(b, "id")).put("businessCode", str(b, "code")).put("businessName", str(b, "name"))
        }
    }

    // ---------------------------------------------------------------- sales dashboard
    /** Date range and stores of a sales report request: from/to default to today, storeId to every authorized store. */
    private class SalesScope(val from: LocalDate, val to: LocalDate, val stores: List<JSONObject>, val store: JSONObject?) {
        val storeIds = (if (store != null) listOf(store) else stores).map { str(it, "id") }.toSet()
        fun covers(row: JSONObject) = str(row, "storeId") in storeIds && LocalDate.parse(str(row, "businessDate")).let { !it.isBefore(from) && !it.isAfter(to) }
    }

    private fun salesScope(c: Call): SalesScope {
        val to = date(c, "to") ?: today()
        val from = date(c, "from") ?: to
        if (from.isAfter(to)) bad("INVALID_DATE_RANGE", "The from date must be on or before the to date.")
        val stores = authorizedStores(c, "REPORT_SALES_VIEW")
        val store = c.q("storeId")?.let { id ->
            if (storesOf(c.s.businessCode).none { str(it, "id") == id }) notFound("store")
            stores.firstOrNull { str(it, "id") == id } ?: fail(403, "STORE_NOT_AUTHORIZED", "You cannot view reports of this store.")
        }
        return SalesScope(from, to, stores, store)
    }

    private fun completedSales(c: Call, scope: SalesScope) = ofBusiness("sales", c).filter { str(it, "status") == "COMPLETED" && scope.covers(it) }
    private fun scopedReturns(c: Call, scope: SalesScope) = ofBusiness("returns", c).filter { scope.covers(it) }
    private fun refundOf(returns: List<JSONObject>) = returns.filter { str(it, "status") == "COMPLETED" }.sumOf { it.optDouble("refundAmount", 0.0) }

    private fun reportRoutes() {
        get("/api/v1/reports/sales-dashboard", need = "REPORT_SALES_VIEW") { c ->
            val scope = salesScope(c)
            val sales = completedSales(c, scope)
            val returns = scopedReturns(c, scope)
            val lines = sales.flatMap { objects(it.optJSONArray("lines")) }
            val billed = sales.sumOf { it.optDouble("netAmount") }
            val refunds = refundOf(returns)
            val net = billed - refunds
            // Goods returned in the period give their cost back.
            val cost = sales.sumOf { it.optDouble("costAmount") } - returns.filter { str(it, "status") == "COMPLETED" }.sumOf { it.optDouble("costAmount", 0.0) }
            val kpis = json(
                "grossSales" to num(sales.sumOf { it.optDouble("grossAmount") }), "totalDiscounts" to num(sales.sumOf { it.optDouble("discountAmount") }),
                "returnsRefunds" to num(refunds), "netSales" to num(net), "invoiceCount" to sales.size,
                "averageBillValue" to num(if (sales.isEmpty()) 0.0 else billed / sales.size),
                "purchaseCost" to num(cost), "grossProfit" to num(net - cost), "netProfitAvailable" to false,
            )
            if (net != 0.0) kpis.put("marginPercent", num((net - cost) / net * 100))
            val days = (sales + returns).map { str(it, "businessDate")!! }.toSortedSet()
            val trend = days.map { day ->
                val daySales = sales.filter { str(it, "businessDate") == day }
                val dayRefunds = refundOf(returns.filter { str(it, "businessDate") == day })
                json("date" to day, "grossSales" to num(daySales.sumOf { it.optDouble("grossAmount") }), "returnsRefunds" to num(dayRefunds),
                    "netSales" to num(daySales.sumOf { it.optDouble("netAmount") } - dayRefunds), "invoiceCount" to daySales.size)
            }
            val payments = sales.flatMap { objects(it.optJSONArray("tenders")) }.groupBy { str(it, "mode") ?: "OTHER" }
                .map { (mode, ts) -> json("mode" to mode, "amount" to num(ts.sumOf { it.optDouble("amount", 0.0) }), "transactionCount" to ts.size) }
                .sortedByDescending { it.getDouble("amount") }
            val products = lines.groupBy { str(it, "skuCode") ?: str(it, "productName") }.map { (sku, ls) ->
                json("productName" to str(ls[0], "productName"), "skuCode" to sku, "quantity" to num(ls.sumOf { it.optDouble("quantity", 0.0) }), "salesValue" to num(ls.sumOf { it.optDouble("lineTotal", 0.0) }))
            }.sortedByDescending { it.getDouble("salesValue") }.take(10)
            val categories = lines.groupBy { str(it, "category") ?: "Uncategorised" }.map { (name, ls) ->
                json("name" to name, "code" to name.uppercase().replace(Regex("[^A-Z0-9]+"), "_").trim('_'), "quantity" to num(ls.sumOf { it.optDouble("quantity", 0.0) }), "netSales" to num(ls.sumOf { it.optDouble("lineTotal", 0.0) }))
            }.sortedByDescending { it.getDouble("netSales") }
            json(
                "from" to scope.from.toString(), "to" to scope.to.toString(),
                "stores" to scope.stores.map { json("id" to str(it, "id"), "name" to str(it, "name"), "code" to str(it, "code")) },
                "storeName" to (scope.store?.let { str(it, "name") } ?: ""), "timezone" to (str(c.business, "timezone") ?: "UTC"),
                "kpis" to kpis, "dailyTrend" to trend, "payments" to payments, "topProducts" to products, "categories" to categories,
            )
        }

        get("/api/v1/reports/sales-dashboard/drilldown", need = "REPORT_SALES_VIEW") { c ->
            val scope = salesScope(c)
            val returns = ofBusiness("returns", c).filter { str(it, "status") == "COMPLETED" }
            val invoices = completedSales(c, scope).sortedByDescending { str(it, "completedAt") }.map { s ->
                json(
                    "invoiceId" to str(s, "id"), "invoiceNumber" to str(s, "invoiceNumber"), "completedAt" to str(s, "completedAt"),
                    "customerName" to (str(s, "customerName") ?: ""), "storeName" to str(s, "storeName"), "storeCode" to str(s, "storeCode"),
                    "cashier" to str(s, "cashier"), "grossSales" to s.opt("grossAmount"), "discounts" to s.opt("discountAmount"), "netSales" to s.opt("netAmount"),
                    "refunds" to num(returns.filter { str(it, "invoiceId") == str(s, "id") }.sumOf { it.optDouble("refundAmount", 0.0) }),
                )
            }
            page(invoices, c, 25, "invoices")
        }

        get("/api/v1/reports/sales-dashboard/returns", need = "REPORT_SALES_VIEW") { c ->
            val scope = salesScope(c)
            val returns = scopedReturns(c, scope).sortedByDescending { str(it, "createdAt") }.map { r ->
                json(
                    "returnId" to str(r, "id"), "returnNumber" to str(r, "returnNumber"), "invoiceId" to str(r, "invoiceId"), "invoiceNumber" to str(r, "invoiceNumber"),
                    "customerName" to (str(r, "customerName") ?: ""), "storeName" to str(r, "storeName"), "createdAt" to str(r, "createdAt"),
                    "type" to str(r, "type"), "refundMode" to str(r, "refundMode"), "refundAmount" to r.opt("refundAmount"), "reason" to (str(r, "reason") ?: ""), "status" to str(r, "status"),
                )
            }
            page(returns, c, 25, "returns")
        }
    }
}
