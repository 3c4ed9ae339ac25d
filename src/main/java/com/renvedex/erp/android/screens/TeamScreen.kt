/*
 * Builds the team screen: a searchable, paged list of users, with permission-gated actions that
 * open dialogs for creating, editing, resetting passwords, deleting, toggling status and managing
 * role assignments. Users are fetched through vm.api into TeamScreen's state by loadUsers, on
 * first composition, on refresh and after any successful edit. The menu action label is stored in
 * dialogKind and routes to either TeamAccessDialog or TeamEditDialog, which also uses it to pick
 * its fields, validation and request. TeamAccessDialog reloads its assignments, roles and store
 * options after every change, and TeamChoice is the dropdown picker it uses.
 */
package com.renvedex.erp.android.screens

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ErrorNotice
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.Primary
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Holds all list, search, paging and dialog state locally, so it is rebuilt from the server each
 * time the screen enters composition.
 */
@Composable
fun TeamScreen(vm: ErpViewModel, back: () -> Unit) {
    var users by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    var page by remember { mutableIntStateOf(0) }
    var selectedUser by remember { mutableStateOf<JSONObject?>(null) }
    // Null means no dialog is open; otherwise it is the exact action label, which later becomes
    // the dialog title and button text and is compared against literal strings in TeamEditDialog.
    var dialogKind by remember { mutableStateOf<String?>(null) }
    // With no identity the set is empty, so both the add button and the per-row edit menu are
    // hidden.
    val permissions = vm.identity?.permissions ?: emptySet()
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so it runs once when the screen first composes, not on every recomposition.
    LaunchedEffect(Unit) { loadUsers(vm, { busy = it }, { error = it }, { users = it }, { loaded = it }) }
    // Case-insensitive match on display name or username; a blank search matches everyone because
    // every string contains the empty string.
    val filtered = users.filter { it.optString("displayName").contains(search.trim(), true) || it.optString("username").contains(search.trim(), true) }
    // Ceiling division by 15: 31 matches give (31+14)/15 = 3 pages, and zero matches give 0, which
    // is raised to 1.
    val pageCount = ((filtered.size + 14) / 15).coerceAtLeast(1)
    // Clamps a stale page after the filter shrinks: page 2 with only 10 matches gives pageCount 1,
    // so page 0 is shown, though page itself keeps its old value.
    val currentPage = page.coerceAtMost(pageCount - 1)
    // Page index 2 skips 30 items and shows items 31 to 45.
    val pageItems = filtered.drop(currentPage * 15).take(15)

    Column(Modifier.fillMaxSize().padding(horizontal = 12.dp)) {
        // Refresh is disabled while a load is running so that two loads do not overlap.
        Row(verticalAlignment = Alignment.CenterVertically) { IconButton(back) { Text("←") }; Text("Team", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f)); IconButton({ scope.launch { loadUsers(vm, { busy = it }, { error = it }, { users = it }, { loaded = it }) } }, enabled = !busy) { Text("↻") } }
        LazyColumn(contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Clearing selectedUser marks the dialog as a create, since TeamEditDialog prefills
            // nothing from a null user.
            item { if ("USER_CREATE" in permissions) Primary("Add team member", !busy, { selectedUser = null; dialogKind = "Add team member" }) }
            item { if (loaded) Text("${users.size} team members", style = MaterialTheme.typography.bodySmall) }
            item { Text("Team members", style = MaterialTheme.typography.titleMedium) }
            // Input is capped at 160 characters, and the page resets so that new results start
            // from the first page.
            item { Entry("Search", search, { search = it.take(160); page = 0 }) }
            item { ErrorNotice(error); if (busy) LinearProgressIndicator(Modifier.fillMaxWidth()) }
            if (loaded && filtered.isEmpty()) item { Text("No team members found.") }
            // Rows are keyed by id; getString throws if a record has no id, and the keys must be
            // unique for the list to render.
            items(pageItems, key = { it.getString("id") }) { user ->
                // Each row keeps its own action menu open/closed state.
                var menu by remember { mutableStateOf(false) }
                // Each label doubles as the dialogKind value, and the active flag decides whether
                // the toggle reads Activate or Deactivate.
                Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(user.optString("displayName"), fontWeight = FontWeight.SemiBold); Text("@${user.optString("username")}", style = MaterialTheme.typography.bodySmall) }; if ("USER_UPDATE" in permissions) Box { TextButton({ menu = true }, enabled = !busy) { Text("Edit") }; DropdownMenu(menu, { menu = false }) { listOf("Edit details", "Access & roles", "Update password", if (user.optBoolean("active")) "Deactivate account" else "Activate account", "Delete permanently").forEach { action -> DropdownMenuItem({ Text(action) }, { menu = false; selectedUser = user; dialogKind = action }) } } } }; HorizontalDivider()
            }
            // Next is only enabled below the last page, so page never goes past pageCount - 1 from
            // here.
            if (filtered.isNotEmpty()) item { Row(verticalAlignment = Alignment.CenterVertically) { TextButton({ page = (currentPage - 1).coerceAtLeast(0) }, enabled = currentPage > 0) { Text("Previous") }; Text("Page ${currentPage + 1} of $pageCount", style = MaterialTheme.typography.labelMedium); TextButton({ page = currentPage + 1 }, enabled = currentPage < pageCount - 1) { Text("Next") } } }
        }
    }
    // The access dialog relies on selectedUser having been set by a row menu. For the other kinds,
    // cancel just closes, while save closes and then reloads the list.
    dialogKind?.let { kind -> if (kind == "Access & roles") TeamAccessDialog(vm, selectedUser!!) { dialogKind = null } else TeamEditDialog(vm, kind, selectedUser, { dialogKind = null }) { dialogKind = null; scope.launch { loadUsers(vm, { busy = it }, { error = it }, { users = it }, { loaded = it }) } } }
}

/**
 * Clears the error before fetching. On failure only the message is recorded, so the earlier list
 * and loaded flag remain. Cancellation is rethrown so the launching coroutine ends normally.
 */
private suspend fun loadUsers(vm: ErpViewModel, busy: (Boolean) -> Unit, error: (String?) -> Unit, users: (List<JSONObject>) -> Unit, loaded: (Boolean) -> Unit) { busy(true); error(null); try { users(vm.api("/api/v1/users").records()); loaded(true) } catch (e: CancellationException) { throw e } catch (e: Exception) { error(e.message) } finally { busy(false) } }

/** loadUsers for callers that hold the screen state in MutableStates. */
internal suspend fun loadTeam(vm: ErpViewModel, busy: MutableState<Boolean>, error: MutableState<String?>, users: MutableState<List<JSONObject>>, loaded: MutableState<Boolean>) =
    loadUsers(vm, { busy.value = it }, { error.value = it }, { users.value = it }, { loaded.value = it })

/**
 * Serves every action except role management; kind chooses which fields are shown, how they are
 * validated and which request is sent.
 */
@Composable
private fun TeamEditDialog(vm: ErpViewModel, kind: String, user: JSONObject?, close: () -> Unit, save: () -> Unit) {
    // Prefilled from the selected user once, because remember has no key; the dialog is recreated
    // each time dialogKind changes from null.
    var name by remember { mutableStateOf(user?.optString("displayName") ?: "") }
    var username by remember { mutableStateOf("") }
    // optString can yield the literal text "null" for a JSON null, so that text is treated as an
    // empty email.
    var email by remember { mutableStateOf(user?.optString("email")?.takeIf { it != "null" } ?: "") }
    var password by remember { mutableStateOf("") }
    // Shared by two flows: the repeated password when resetting, and the typed word when deleting.
    var confirmation by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val create = kind == "Add team member"
    val edit = kind == "Edit details"
    val reset = kind == "Update password"
    val delete = kind == "Delete permanently"
    val valid = when {
        // Creation needs a name (up to 160 characters after trimming), a username (up to 80), a
        // password of 10 to 72 characters, and an email that is either blank or matches Android's
        // email pattern.
        create -> name.isNotBlank() && name.trim().length <= 160 && (username.isNotBlank() && username.trim().length <= 80) && password.length in 10..72 && email.length <= 254 && (email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
        edit -> name.isNotBlank() && name.trim().length <= 160 && email.length <= 254 && (email.isBlank() || Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches())
        // The reset must match the confirmation exactly, with no trimming, so "secretpass1" and
        // "secretpass1 " are rejected.
        reset -> password.length in 10..72 && password.isNotBlank() && password == confirmation
        // Case-sensitive and untrimmed: "delete" or "DELETE " keeps the button disabled.
        delete -> confirmation == "DELETE"
        else -> true
    }
    // Does nothing when there is no user and the action is not a create, so the branches below can
    // assume a target user exists.
    val confirm = {
        if (user != null || create) scope.launch {
            busy = true; error = null
            try {
                when {
                    // A blank email becomes null, and org.json drops a key that is put with null,
                    // so the email field is left out of the request.
                    create -> vm.api("/api/v1/team-members", "POST", JSONObject().put("displayName", name.trim()).put("username", username.trim()).put("email", email.trim().takeIf(String::isNotBlank)).put("temporaryPassword", password))
                    edit && user != null -> vm.api("/api/v1/users/${encode(user.getString("id"))}", "PUT", JSONObject().put("displayName", name.trim()).put("email", email.trim().takeIf(String::isNotBlank)))
                    reset && user != null -> vm.api("/api/v1/users/${encode(user.getString("id"))}/password", "PATCH", JSONObject().put("confirmation", "RESET").put("newPassword", password))
                    delete && user != null -> vm.api("/api/v1/users/${encode(user.getString("id"))}", "DELETE")
                    // Fallback for the status toggle: any other kind sends active=false, and only
                    // "Activate account" sends true.
                    user != null -> vm.api("/api/v1/users/${encode(user.getString("id"))}/status", "PATCH", JSONObject().put("active", kind == "Activate account"))
                }
                // Runs only after the request succeeds; on failure the dialog stays open and shows
                // the error.
                save()
            } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false }
        }
    }
    // Outside taps and Cancel are ignored while a request is running.
    AlertDialog(onDismissRequest = { if (!busy) close() }, confirmButton = { TextButton(confirm, enabled = valid && !busy) { Text(kind) } }, dismissButton = { TextButton(close, enabled = !busy) { Text("Cancel") } }, title = { Text(kind) }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            user?.let { Text("${it.optString("displayName")} (@${it.optString("username")})", fontWeight = FontWeight.SemiBold) }
            // Input is truncated to the same limits that validation checks, though the name limit
            // is checked after trimming.
            if (create || edit) { Entry("Display name", name, { name = it.take(160) }, enabled = !busy); if (create) Entry("Username", username, { username = it.take(80) }, enabled = !busy); Entry("Email (optional)", email, { email = it.take(254) }, enabled = !busy) }
            if (create || reset) { Entry("Password", password, { password = it.take(72) }, true, !busy); Text("Use 10–72 characters.", style = MaterialTheme.typography.bodySmall) }
            if (reset) { Entry("Confirm password", confirmation, { confirmation = it.take(72) }, true, !busy); Text("The member must change this password at next sign-in.", style = MaterialTheme.typography.bodySmall) }
            // This field is not truncated, unlike the password fields.
            if (delete) { Text("Permanently remove this team member. This cannot be undone. ERP will check whether deletion is allowed."); Entry("Type DELETE to confirm", confirmation, { confirmation = it }, enabled = !busy) }
            if (kind == "Deactivate account") Text("This member will no longer be able to sign in. Deactivate this account?")
            if (kind == "Activate account") Text("This member will be able to sign in again. Activate this account?")
            ErrorNotice(error)
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    })
}

/**
 * Lists the user's role assignments, allows each one to be removed, and assigns a new role at
 * business-wide or single-store scope.
 */
@Composable private fun TeamAccessDialog(vm: ErpViewModel, user: JSONObject, close: () -> Unit) {
    // Base path for listing, adding and removing this user's assignments.
    val path = "/api/v1/users/${encode(user.getString("id"))}/roles"
    var assignments by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var roles by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var stores by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var role by remember { mutableStateOf("") }
    var scopeType by remember { mutableStateOf("TENANT") }
    var store by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    // Starts true so that every control stays disabled until the first load finishes.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Fetches assignments, active roles and store options in that order; if any fetch fails,
    // loaded stays false and the Reload button appears.
    suspend fun load() { busy = true; error = null; loaded = false; try { assignments = vm.api(path).records(); roles = vm.api("/api/v1/roles").records().filter { it.optBoolean("active") }; stores = vm.api("/api/v1/role-management/store-options").records(); loaded = true } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false } }
    LaunchedEffect(Unit) { load() }
    val scope = rememberCoroutineScope()
    // Each change is followed by a full reload. busy is cleared by load's finally and again here,
    // so it only ends after the refresh.
    fun mutate(suffix: String, method: String, body: JSONObject? = null) = scope.launch { busy = true; error = null; try { vm.api(path + suffix, method, body); load() } catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.message } finally { busy = false } }
    AlertDialog(onDismissRequest = { if (!busy) close() }, confirmButton = { TextButton(close, enabled = !busy) { Text("Close") } }, title = { Text("Access & roles") }, text = {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(user.optString("displayName"), fontWeight = FontWeight.Bold)
            ErrorNotice(error)
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shown only after a failed load, when nothing is running.
            if (!loaded && !busy) TextButton({ scope.launch { load() } }) { Text("Reload") }
            if (loaded && assignments.isEmpty()) Text("No roles assigned.")
            // Tenant-scope assignments read "Entire business"; store-scope ones look up the store
            // by storeId and fall back to "Assigned store" when it is not among the options.
            for (assignment in assignments) { Row(verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(assignment.optString("roleName"), fontWeight = FontWeight.SemiBold); val storeName = if (assignment.optString("scopeType").equals("TENANT")) "Entire business" else stores.firstOrNull { it.optString("id") == assignment.optString("storeId") }?.let { "${it.optString("storeName")} · ${it.optString("storeCode")}" } ?: "Assigned store"; Text(storeName, style = MaterialTheme.typography.bodySmall) }; TextButton({ assignment.getString("assignmentId").let { id -> mutate("/${encode(id)}", "DELETE") } }, enabled = !busy && loaded) { Text("Remove") } }; HorizontalDivider() }
            Text("Assign role", style = MaterialTheme.typography.titleMedium)
            TeamChoice("Role", role, roles.map { it.getString("id") to it.optString("roleName") }, loaded && !busy) { role = it }
            // Changing the scope clears the chosen store, so an earlier selection is not carried
            // over.
            TeamChoice("Scope", scopeType, listOf("TENANT" to "Entire business", "STORE" to "Specific store"), loaded && !busy) { scopeType = it; store = "" }
            if (scopeType == "STORE") TeamChoice("Store", store, stores.map { it.getString("id") to "${it.optString("storeName")} · ${it.optString("storeCode")}" }, loaded && !busy) { store = it }
            // The role must still be among the loaded active roles, and for STORE scope the store
            // must be among the loaded options.
            val canAssign = loaded && !busy && roles.any { it.optString("id") == role } && (scopeType == "TENANT" || stores.any { it.optString("id") == store })
            Primary("Assign role", canAssign, {
                // Tenant scope sends an explicit JSON null for storeId instead of leaving the key
                // out.
                mutate("", "POST", JSONObject().put("roleId", role).put("scopeType", scopeType).put("storeId", if (scopeType == "STORE") store else JSONObject.NULL))
            })
        }
    })
}

/**
 * Shows the label of the option whose id equals value, or a placeholder such as "Select role ▾"
 * when nothing matches, including an empty value.
 */
@Composable private fun TeamChoice(label: String, value: String, options: List<Pair<String, String>>, enabled: Boolean, change: (String) -> Unit) {
    val expanded = remember { mutableStateOf(false) }
    Text(label, style = MaterialTheme.typography.labelMedium)
    Box {
        OutlinedButton({ expanded.value = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(options.firstOrNull { it.first == value }?.second ?: "Select ${label.lowercase()} ▾")
        }
        // Reports the option id, not its display text, and then closes the menu.
        DropdownMenu(expanded.value, { expanded.value = false }) { options.forEach { (id, text) -> DropdownMenuItem({ Text(text) }, { change(id); expanded.value = false }) } }
    }
}
