/*
 * Part of the plain ERP stand-in (see ErpStub.kt): the Team calls. Members are the "users" rows
 * of the signed-in business; their roles are the rows' roleAssignments.
 */
package stubs

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun ErpStub.member(c: ErpStub.Call): JSONObject = ofBusiness("users", c).firstOrNull { str(it, "id") == c.p("id") } ?: notFound("team member")

private fun ErpStub.memberView(u: JSONObject) = json(
    "id" to str(u, "id"), "displayName" to str(u, "displayName"), "username" to str(u, "username"), "email" to str(u, "email"),
    "active" to u.optBoolean("active", true), "status" to if (u.optBoolean("active", true)) "ACTIVE" else "INACTIVE", "createdAt" to str(u, "createdAt"),
)

private fun ErpStub.checkText(value: String?, max: Int, code: String, message: String): String =
    value?.trim()?.takeIf { it.isNotEmpty() && it.length <= max } ?: bad(code, message)

private fun ErpStub.checkEmail(body: JSONObject): String? = str(body, "email")?.trim()?.also {
    if (it.length > 254 || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) bad("INVALID_EMAIL", "Enter a valid email address.")
}

private fun ErpStub.checkPassword(value: String?): String = value?.takeIf { it.length in 10..72 } ?: bad("INVALID_PASSWORD", "Use 10–72 characters.")

internal fun ErpStub.teamRoutes() {
    get("/api/v1/users", need = "USER_VIEW") { c -> JSONArray(ofBusiness("users", c).map { memberView(it) }) }
    post("/api/v1/team-members", need = "USER_CREATE") { c ->
        val name = checkText(str(c.body, "displayName"), 160, "INVALID_NAME", "Enter a name of up to 160 characters.")
        val username = checkText(str(c.body, "username"), 80, "INVALID_USERNAME", "Enter a username of up to 80 characters.")
        if (ofBusiness("users", c).any { str(it, "username").equals(username, ignoreCase = true) }) fail(409, "USERNAME_TAKEN", "That username is already in use.")
        val row = json(
            "businessCode" to c.s.businessCode, "username" to username, "password" to checkPassword(str(c.body, "temporaryPassword")),
            "displayName" to name, "email" to checkEmail(c.body), "active" to true, "createdAt" to Instant.ofEpochMilli(now()).toString(),
            "forcePasswordChange" to true, "roleAssignments" to emptyList<Any>(), "authorities" to emptyList<Any>(),
        )
        memberView(insert("users", row))
    }
    put("/api/v1/users/{id}", need = "USER_UPDATE") { c ->
        val u = member(c)
        u.put("displayName", checkText(str(c.body, "displayName"), 160, "INVALID_NAME", "Enter a name of up to 160 characters.")).put("email", checkEmail(c.body) ?: JSONObject.NULL)
        memberView(u)
    }
    delete("/api/v1/users/{id}", need = "USER_DELETE_PERMANENT") { c ->
        val u = member(c)
        if (str(u, "id") == c.s.userId) fail(409, "SELF_DELETE", "You cannot delete your own account.")
        remove("users", str(u, "id")!!); null
    }
    patch("/api/v1/users/{id}/password", need = "USER_PASSWORD_RESET") { c ->
        val u = member(c)
        if (str(c.body, "confirmation") != "RESET") bad("CONFIRMATION_REQUIRED", "Confirm the password reset.")
        u.put("password", checkPassword(str(c.body, "newPassword"))).put("forcePasswordChange", true); null
    }
    patch("/api/v1/users/{id}/status", need = "USER_DEACTIVATE") { c ->
        val u = member(c)
        val active = c.body.opt("active") as? Boolean ?: bad("INVALID_STATUS", "Send active as true or false.")
        if (u.optBoolean("active", true) == active) fail(409, "STATUS_UNCHANGED", if (active) "This account is already active." else "This account is already inactive.")
        if (!active && str(u, "id") == c.s.userId) fail(409, "SELF_DEACTIVATE", "You cannot deactivate your own account.")
        u.put("active", active); memberView(u)
    }
    get("/api/v1/users/{id}/roles", need = "ROLE_MANAGE") { c ->
        JSONArray(objects(member(c).optJSONArray("roleAssignments")).map { a ->
            json("assignmentId" to str(a, "assignmentId"), "roleId" to str(a, "roleId"), "roleName" to str(find("roles", str(a, "roleId")), "roleName"), "scopeType" to str(a, "scopeType"), "storeId" to str(a, "storeId"))
        })
    }
    post("/api/v1/users/{id}/roles", need = "ROLE_MANAGE") { c ->
        val u = member(c)
        val role = find("roles", str(c.body, "roleId"))?.takeIf { it.optBoolean("active", true) } ?: bad("INVALID_ROLE", "Choose an active role.")
        val scope = str(c.body, "scopeType")?.takeIf { it == "TENANT" || it == "STORE" } ?: bad("INVALID_SCOPE", "Choose the whole business or one store.")
        val store = if (scope == "STORE") storesOf(c.s.businessCode).firstOrNull { str(it, "id") == str(c.body, "storeId") } ?: bad("INVALID_STORE", "Choose a store of this business.") else null
        val list = u.optJSONArray("roleAssignments") ?: JSONArray().also { u.put("roleAssignments", it) }
        if (objects(list).any { str(it, "roleId") == str(role, "id") && str(it, "scopeType") == scope && str(it, "storeId") == str(store, "id") }) fail(409, "ROLE_ALREADY_ASSIGNED", "This role is already assigned with that scope.")
        val a = json("assignmentId" to UUID.randomUUID().toString(), "roleId" to str(role, "id"), "scopeType" to scope, "storeId" to str(store, "id"))
        list.put(a); a
    }
    delete("/api/v1/users/{id}/roles/{assignmentId}", need = "ROLE_MANAGE") { c ->
        val list = member(c).optJSONArray("roleAssignments") ?: notFound("role assignment")
        val i = objects(list).indexOfFirst { str(it, "assignmentId") == c.p("assignmentId") }.takeIf { it >= 0 } ?: notFound("role assignment")
        list.remove(i); null
    }
    get("/api/v1/roles", need = "ROLE_MANAGE") { _ -> JSONArray(rows("roles").map { json("id" to str(it, "id"), "roleName" to str(it, "roleName"), "active" to it.optBoolean("active", true)) }) }
    get("/api/v1/role-management/store-options", need = "ROLE_MANAGE") { c ->
        JSONArray(storesOf(c.s.businessCode).map { json("id" to str(it, "id"), "storeName" to str(it, "name"), "storeCode" to str(it, "code")) })
    }
}
