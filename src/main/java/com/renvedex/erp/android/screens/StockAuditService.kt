package com.renvedex.erp.android.screens

import com.renvedex.erp.android.data.ErpFailure

import java.time.Instant

import org.json.JSONArray
import org.json.JSONObject

/**
 * Starts an audit through the journal: the request is recorded before it is sent and cleared once
 * the server answers. A refusal (400, 409, 422) means no audit was started and also clears it; any
 * other failure may have started one, so the entry stays and the list asks for a review.
 */
internal class StockAuditService(private val journal: CheckoutJournal) {
    suspend fun start(scope: String, categoryId: String?, productIds: List<String>, blind: Boolean, reason: String?, requestId: String, request: suspend () -> JSONObject): JSONObject {
        // Recorded before request() runs, so a send that is cut off mid-way still leaves the entry
        // behind for review.
        journal.save(
            JSONObject().put("clientRequestId", requestId).put("scopeType", scope).put("categoryId", categoryId ?: JSONObject.NULL)
                .put("productIds", JSONArray(productIds)).put("blindCount", blind).put("reason", reason ?: JSONObject.NULL)
                .put("sentAt", Instant.now().toString()).toString(),
        )
        try {
            return request().also { journal.save("") }
        } catch (failure: ErpFailure) {
            // Only a refusal clears the entry. Any other status, or an exception that is not an
            // ErpFailure, leaves it in place.
            if (failure.status in listOf(400, 409, 422)) journal.save("")
            throw failure
        }
    }
}

/** The answer as a JSON object; anything else is an unexpected answer. */
internal fun Any?.objectValue(): JSONObject = this as? JSONObject ?: throw IllegalStateException("The server sent no audit.")
