/*
 * Saves a customer from the edit dialog, then updates WhatsApp consent and, for new opted-in
 * customers, queues a WhatsApp customer card. The caller's Compose states are read for input and
 * written for feedback: busy is true for the whole call and error is cleared at the start.
 * Failures in the main save or its checks end the call with error set and done not called. Consent
 * and card failures only add text to the success message passed to done. Coroutine cancellation is
 * rethrown at every catch so it is never reported as an error.
 */
package com.renvedex.erp.android.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.renvedex.erp.android.ErpViewModel
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun saveCustomer(
    phoneChanged: Boolean,
    customer: JSONObject?,
    vm: ErpViewModel,
    oldOpted: Boolean,
    canConfigure: Boolean,
    done: (String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    fields: SnapshotStateMap<String, String>,
    credit: MutableState<String>,
    marketing: MutableState<Boolean>,
    reconfirm: MutableState<Boolean>,
    consent: MutableState<JSONObject?>,
    opted: MutableState<Boolean>,
    language: MutableState<String>,
    source: MutableState<String>,
) {
    // The finally block resets busy on every path, including a failed check or cancellation.
    busy.value = true
    error.value = null
    try {
        val payload = customerEditDialogPayload(fields, credit, marketing)
        // A failed require throws before any request is sent, and the outer catch shows this text
        // as the error.
        require(!phoneChanged || reconfirm.value) { "Confirm WhatsApp consent on the new phone number." }
        val existingId = customer?.getString("id")
        // An existing id "c1" gives "/api/v1/customers/" plus encode("c1") with PUT. A new
        // customer posts to "/api/v1/customers".
        val path = "/api/v1/customers" + (existingId?.let {
            "/${
                encode(
                    it
                )
            }"
        }.orEmpty())
        val method = if (existingId == null) "POST" else "PUT"
        // The response is read only for the new id when creating. A response that is not a
        // JSONObject makes the cast throw into the outer catch.
        val created = vm.api(path, method, payload) as JSONObject
        val customerId = existingId ?: created.getString("id")
        var message = "Customer saved."
        // A customer card is only queued when no consent step failed and a consent record exists
        var queueCreatedCard = true
        // The stored language is read from the snake_case key, then the camelCase key if that is
        // blank, then defaults to "en_IN".
        val consentLanguage = consent.value?.let {
            customerText(
                it,
                "preferred_language"
            ).ifBlank { consent.value?.let { value -> customerText(value, "preferredLanguage") }.orEmpty() }
        }.orEmpty().ifBlank { "en_IN" }
        // A change is detected only if a consent record exists. Opt-in, language or phone changes
        // count. Source changes count only for users who can configure, with
        // "POS_VERBAL_CONFIRMATION" as the stored default.
        val consentChanged =
            consent.value != null && (oldOpted != opted.value || consentLanguage != language.value || phoneChanged || canConfigure && source.value != (consent.value?.let {
                customerText(
                    it,
                    "opt_in_source"
                )
            }.orEmpty().ifBlank { "POS_VERBAL_CONFIRMATION" }))
        queueCreatedCard = queueCreatedCard && consent.value != null
        if (consentChanged) {
            try {
                val consentPayload = JSONObject().put("optedIn", opted.value)
                    .put("preferredLanguage", language.value)
                if (canConfigure) consentPayload.put("source", source.value)
                // Users who cannot configure call the "/pos" endpoint and send no source.
                vm.api(
                    "/api/v1/whatsapp/customers/${encode(customerId)}/consent${if (canConfigure) "" else "/pos"}",
                    "PUT",
                    consentPayload,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message += " WhatsApp consent was not updated: ${e.message}"
                // The customer is already saved, so the failure is reported in the message and the
                // card step is skipped.
                queueCreatedCard = false
            }
        }
        // Cards are queued only for customers created by this call.
        if (existingId == null && opted.value && queueCreatedCard) {
            try {
                vm.api(
                    "/api/v1/whatsapp/customer-cards/${encode(customerId)}/auto",
                    "POST",
                    JSONObject().put("operationId", UUID.randomUUID().toString())
                )
                message += " Customer card queued on WhatsApp."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message += " Customer card was not queued: ${e.message}"
            }
        }
        // done runs only after the customer save succeeded, even when consent or card steps
        // failed.
        done(message)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The error shows the exception's message, which may be null.
        error.value = e.message
    } finally {
        busy.value = false
    }
}
