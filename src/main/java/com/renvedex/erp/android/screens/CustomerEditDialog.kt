/*
 * Shows a form for adding or editing a customer and saves it to the customer API, along with the
 * customer's WhatsApp messaging consent. The dialog keeps its fields in remembered Compose state
 * seeded from the customer JSON. When the user has a WhatsApp permission, loadConsent fills the
 * consent state once on entry. On save, customerEditDialogPayload validates the form and builds
 * the request body; the consent block is added only when allowed. Any validation or network
 * failure shows as an error message in the dialog, and the user can edit and save again.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.Entry
import com.renvedex.erp.designsystem.ErrorNotice
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.CancellationException

@Composable fun CustomerEditDialog(vm: ErpViewModel, customer: JSONObject?, close: () -> Unit, done: (String) -> Unit) {
    // Returns the customer's value only when it is not blank, otherwise the fallback; for a new
    // customer (null) it always returns the fallback.
    fun read(name: String, fallback: String = "") = customer?.let { customerText(it, name) }?.takeIf { it.isNotBlank() } ?: fallback
    val form = remember {
        mutableStateMapOf<String, String>().apply {
            // Text fields start empty for a new customer; all of these keys are later sent by the
            // payload builder, because it walks every map entry.
            listOf("fullName", "phone", "email", "businessName", "gstin", "addressLine", "city", "state", "postalCode", "preferredChannel").forEach { this[it] = customer?.let { json -> customerText(json, it) }.orEmpty() }
            // Numeric credit fields show "0" when the stored value is missing or blank, which also
            // passes validation.
            listOf("creditLimit", "paymentTermsDays", "maximumOverdueDays", "approvalThreshold").forEach { this[it] = read(it, "0") }
        }
    }
    // An explicit creditMode wins; otherwise creditEnabled=true gives "NORMAL" and anything else
    // "NONE".
    val creditMode = remember { mutableStateOf(read("creditMode", if (customer?.optBoolean("creditEnabled") == true) "NORMAL" else "NONE")) }
    val marketing = remember { mutableStateOf(customer?.optBoolean("marketingConsent") == true) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val permissions = vm.identity?.permissions.orEmpty()
    // Either permission lets the user see and toggle opt-in; only WHATSAPP_CONFIGURE lets them
    // pick the source and have the consent block sent.
    val canManageConsent = permissions.contains("WHATSAPP_CONFIGURE") || permissions.contains("WHATSAPP_SEND")
    val canConfigureConsent = permissions.contains("WHATSAPP_CONFIGURE")
    val consentPayload = remember { mutableStateOf<JSONObject?>(null) }
    val consentLoading = remember { mutableStateOf(false) }
    val consentError = remember { mutableStateOf<String?>(null) }
    val consentOptedIn = remember { mutableStateOf(false) }
    // These defaults stand until loadConsent replaces them with the loaded or synthesized values.
    val consentLanguage = remember { mutableStateOf("en_IN") }
    val consentSource = remember { mutableStateOf("POS_VERBAL_CONFIRMATION") }
    val confirmNewPhone = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    suspend fun loadConsent() = loadConsent(customer, vm, consentLoading, consentError, consentPayload, consentOptedIn, consentLanguage, consentSource)

    fun payload(): JSONObject = customerEditDialogPayload(form, creditMode, marketing)

    // Keyed on Unit, so the consent load runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (canManageConsent) loadConsent()
    }

    // Reads opted_in first and falls back to optedIn, so either key naming counts as consent on
    // file.
    val consentOnFile = consentPayload.value?.let { it.optBoolean("opted_in", it.optBoolean("optedIn")) } == true
    // The entered phone differs from the stored customer phone or from the phone the consent was recorded on
    val phoneChanged = customer != null && consentOnFile && consentOptedIn.value && run {
        // Both sides go through customerPhoneKey so the comparison uses the same form;
        // phoneChanged stays false for new customers and while the opt-in box is unticked.
        val phoneKey = customerPhoneKey(form["phone"].orEmpty())
        // phoneE164 is consulted only when phone_e164 is present but blank; a missing payload
        // gives an empty string.
        val consentPhone = consentPayload.value?.let { customerText(it, "phone_e164") }
            ?.ifBlank { consentPayload.value?.let { customerText(it, "phoneE164") }.orEmpty() }
        customerPhoneKey(customerText(customer, "phone")) != phoneKey ||
            customerPhoneKey(consentPhone.orEmpty()) != phoneKey
    }

    // The title depends only on whether a customer was passed in.
    CustomerModal(if (customer == null) "Add customer" else "Edit customer", busy.value, close, {
        fun save() {
            // Ignores repeat clicks while a save is in flight.
            if (busy.value) return
            busy.value = true
            error.value = null
            scope.launch {
                try {
                    // Checked again here because the button disables only for configure-permitted
                    // users; a send-only user with a changed phone reaches this message until the
                    // confirmation box is ticked.
                    if (phoneChanged && !confirmNewPhone.value) {
                        error.value =
                            "Re-confirm WhatsApp consent for the new phone number before saving."
                        busy.value = false
                        return@launch
                    }
                    // payload() throws IllegalArgumentException on invalid input; the generic
                    // catch below turns it into the on-screen error.
                    val body = payload()
                    // The consent block is sent only for an existing customer whose consent has
                    // loaded and only by a user with configure permission; otherwise the server is
                    // left to keep the consent it has.
                    if (canConfigureConsent && customer != null && consentPayload.value != null) {
                        body.put(
                            "whatsappConsent",
                            JSONObject()
                                .put("optedIn", consentOptedIn.value)
                                .put("source", consentSource.value)
                                .put("preferredLanguage", consentLanguage.value)
                                .put("confirmPhoneChange", phoneChanged),
                        )
                    }
                    // An existing customer is patched at its own encoded id path; a new one is
                    // posted to the collection.
                    val path = customer?.let { "/api/v1/customers/${encode(it.getString("id"))}" } ?: "/api/v1/customers"
                    // A non-object response fails the cast and is reported like any other error.
                    val result = vm.api(path, if (customer == null) "POST" else "PATCH", body) as JSONObject
                    // busy is left true on success, so the form stays locked while done runs.
                    done(result.optString("message", "Customer saved"))
                } catch (currentError: CancellationException) {
                    throw currentError
                } catch (currentError: Exception) {
                    error.value = currentError.message.orEmpty()
                    busy.value = false
                }
            }
        }

        Button(
            ::save,
            enabled = !busy.value && !(canConfigureConsent && customer != null && phoneChanged && !confirmNewPhone.value),
        ) {
            Text("Save")
        }
    }) {
        ErrorNotice(error.value)
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Input is cut to each field's limit as typed, so 35 pasted phone characters keep the
        // first 30. Editing the phone clears the new-phone confirmation, so it must be given again
        // after the last edit.
        listOf(
            Triple("fullName", "Full name", 160),
            Triple("phone", "Phone", 30),
            Triple("email", "Email", 180),
            Triple("businessName", "Business name", 180),
            Triple("gstin", "GSTIN", 20),
        ).forEach { (name, label, limit) ->
            Entry(label, form[name].orEmpty(), { form[name] = it.take(limit); if (name == "phone") confirmNewPhone.value = false }, enabled = !busy.value)
        }
        // The "None" choice stores an empty string, which the payload builder sends as JSON null.
        CustomerChoice("Preferred channel", form["preferredChannel"].orEmpty(), listOf("" to "None", "SMS" to "SMS", "WHATSAPP" to "WhatsApp", "EMAIL" to "Email", "PHONE" to "Phone"), !busy.value) { form["preferredChannel"] = it }
        listOf(
            Triple("addressLine", "Address", 300),
            Triple("city", "City", 100),
            Triple("state", "State", 100),
            Triple("postalCode", "Postal code", 12),
        ).forEach { (name, label, limit) ->
            Entry(label, form[name].orEmpty(), { form[name] = it.take(limit) }, enabled = !busy.value)
        }
        HorizontalDivider()
        Text("Credit controls", style = MaterialTheme.typography.titleMedium)
        Text("Outstanding comes from the receivable ledger.", style = MaterialTheme.typography.bodySmall)
        CustomerChoice("Credit facility", creditMode.value, listOf("NONE" to "Disabled", "NORMAL" to "Enable normal credit", "RUNNING" to "Enable running credit"), !busy.value) { creditMode.value = it }
        // Credit fields are not truncated or filtered while typing; they are checked only when the
        // payload is built.
        listOf("creditLimit" to "Credit limit", "paymentTermsDays" to "Payment terms (days)", "maximumOverdueDays" to "Maximum overdue days", "approvalThreshold" to "Manager approval threshold").forEach { (name, label) ->
            Entry(label, form[name].orEmpty(), { form[name] = it }, enabled = !busy.value)
        }
        CustomerCheck("Marketing consent recorded", marketing.value, !busy.value) { marketing.value = it }

        HorizontalDivider()
        Text("WhatsApp messaging consent", style = MaterialTheme.typography.titleMedium)
        Text(
            "Allows service and transactional messages. Marketing messages also require marketing consent.",
            style = MaterialTheme.typography.bodySmall,
        )
        if (!canManageConsent) {
            Text(
                "You do not have permission to view or change WhatsApp consent.",
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            ErrorNotice(consentError.value)
            if (consentLoading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Retry appears only after a failed load and is disabled while a load or save runs.
            if (consentError.value != null) {
                TextButton(
                    { scope.launch { loadConsent() } },
                    enabled = !busy.value && !consentLoading.value,
                ) { Text("Retry WhatsApp consent") }
            }
            // Usable only once a consent payload exists. Toggling it resets the new-phone
            // confirmation, since phoneChanged depends on the opt-in state.
            CustomerCheck(
                "Customer opted in on the current phone number",
                consentOptedIn.value,
                !busy.value && consentPayload.value != null && !consentLoading.value,
            ) {
                consentOptedIn.value = it
                confirmNewPhone.value = false
            }
            CustomerChoice(
                "Consent source",
                if (canConfigureConsent) consentSource.value else "POS_VERBAL_CONFIRMATION",
                listOf(
                    "POS_VERBAL_CONFIRMATION" to "POS verbal confirmation",
                    "CUSTOMER_FORM" to "Customer form",
                    "DIGITAL_SELF_SERVICE" to "Digital self-service",
                ),
                !busy.value && canConfigureConsent && consentPayload.value != null,
            ) { consentSource.value = it }
            CustomerChoice(
                "Language",
                consentLanguage.value,
                listOf("en_IN" to "English (India)", "hi" to "Hindi"),
                !busy.value && consentPayload.value != null,
            ) { consentLanguage.value = it }
            // The confirmation box appears only while phoneChanged holds, i.e. an opted-in
            // existing customer whose phone no longer matches.
            if (phoneChanged) {
                CustomerCheck(
                    "Customer confirmed WhatsApp consent on the new phone number",
                    confirmNewPhone.value,
                    !busy.value,
                ) { confirmNewPhone.value = it }
            }
        }
    }
}

/**
 * Fills the shared consent state. A new customer gets a local default payload without any request;
 * an existing one is fetched by id. On failure consentPayload keeps its previous value, which is
 * null on the first load.
 */
internal suspend fun loadConsent(
    customer: JSONObject?,
    vm: ErpViewModel,
    consentLoading: MutableState<Boolean>,
    consentError: MutableState<String?>,
    consentPayload: MutableState<JSONObject?>,
    consentOptedIn: MutableState<Boolean>,
    consentLanguage: MutableState<String>,
    consentSource: MutableState<String>,
) {
    consentLoading.value = true
    consentError.value = null
    try {
        // The synthesized payload makes consentPayload non-null, so the consent controls enable
        // for new customers; save still omits the block because customer is null.
        val data = if (customer == null) {
            JSONObject()
                .put("opted_in", false)
                .put("preferred_language", "en_IN")
        } else {
            val id = customer.getString("id")
            vm.api("/api/v1/whatsapp/customers/${encode(id)}/consent") as JSONObject
        }
        consentPayload.value = data
        // Same snake_case-then-camelCase reading as the consent-on-file check in the dialog.
        consentOptedIn.value = data.optBoolean("opted_in", data.optBoolean("optedIn"))
        // Tries preferred_language, then preferredLanguage, and falls back to en_IN when both are
        // blank or missing.
        consentLanguage.value = customerText(data, "preferred_language")
            .takeIf { !it.isNullOrBlank() }
            ?: customerText(data, "preferredLanguage").takeIf { !it.isNullOrBlank() }
                    ?: "en_IN"
        // Only the snake_case key is read for the source; when it is blank,
        // POS_VERBAL_CONFIRMATION is used.
        consentSource.value = customerText(data, "opt_in_source")
            .takeIf { it.isNotBlank() }
            ?: "POS_VERBAL_CONFIRMATION"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // The save path still works after this failure; with no payload loaded, no consent
        // block is sent.
        consentError.value =
            "WhatsApp consent could not be loaded. Profile changes will preserve the existing consent. ${error.message}"
    } finally {
        // Clears the loading flag on success, failure and cancellation alike.
        consentLoading.value = false
    }
}

/**
 * Validates the form and turns it into the request body, throwing IllegalArgumentException with a
 * user-facing message on the first invalid rule.
 */
internal fun customerEditDialogPayload(
    form: SnapshotStateMap<String, String>,
    creditMode: MutableState<String>,
    marketing: MutableState<Boolean>,
): JSONObject {
    require(form["fullName"].orEmpty().isNotBlank()) { "Enter the customer name." }
    // A blank email is allowed; a non-blank one must match the platform email pattern after
    // trimming.
    if (form["email"].orEmpty().trim().isNotEmpty()) require(android.util.Patterns.EMAIL_ADDRESS.matcher(form["email"]!!.trim()).matches()) { "Enter a valid email address." }
    return JSONObject().apply {
        // Credit amounts: blank becomes 0, "12.50" is sent as a decimal and "-5" is rejected.
        // Days: "30" passes, while "4000" or "1.5" fails. Other fields are trimmed, and blank ones
        // are sent as JSON null rather than omitted.
        form.forEach { (name, value) -> when (name) {
            "creditLimit", "approvalThreshold" -> put(name, (value.ifBlank { "0" }).toBigDecimalOrNull()?.takeIf { it.signum() >= 0 } ?: throw IllegalArgumentException("Enter valid non-negative credit amounts."))
            "paymentTermsDays", "maximumOverdueDays" -> put(name, (value.ifBlank { "0" }).toIntOrNull()?.takeIf { it in 0..3650 } ?: throw IllegalArgumentException("Credit days must be between 0 and 3650."))
            else -> put(name, value.trim().ifBlank { JSONObject.NULL })
        } }
        put("creditMode", creditMode.value)
        // creditEnabled is derived so it always agrees with the chosen mode: RUNNING gives true
        // and NONE gives false.
        put("creditEnabled", creditMode.value != "NONE")
        put("marketingConsent", marketing.value)
    }
}
