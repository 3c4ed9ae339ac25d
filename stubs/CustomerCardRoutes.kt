/*
 * Part of the plain ERP stand-in (see ErpStub.kt): customer virtual cards. A customer's current
 * card is its newest row in "customerCards" that was not replaced; every change adds a row to
 * "customerCardEvents". The card image is a small JPEG drawn here from the stored card.
 */
package stubs

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Instant
import javax.imageio.ImageIO
import org.json.JSONObject
import stubs.ErpStub.Call
import stubs.ErpStub.Raw

internal fun ErpStub.customerCardRoutes() {
    fun customer(c: Call, id: String) = ofBusiness("customers", c).firstOrNull { str(it, "id") == id } ?: notFound("customer")
    fun card(customerId: String?) = rows("customerCards").lastOrNull { str(it, "customerId") == customerId && str(it, "status") != "REPLACED" }
    fun view(customer: JSONObject): JSONObject {
        val id = str(customer, "id"); val card = card(id)
        val events = rows("customerCardEvents").filter { str(it, "customerId") == id }.sortedByDescending { str(it, "createdAtUtc") }
        return json(
            "customerId" to id, "customerName" to str(customer, "fullName"), "customerCode" to str(customer, "customerCode"), "phone" to str(customer, "phone"),
            "cardId" to str(card, "id"), "cardNumber" to str(card, "cardNumber"), "status" to (str(card, "status") ?: "NOT_ISSUED"),
            "issuedAtUtc" to str(card, "issuedAtUtc"), "blockedAtUtc" to str(card, "blockedAtUtc"), "blockReason" to str(card, "blockReason"),
            "events" to events.map { json("createdAtUtc" to str(it, "createdAtUtc"), "eventType" to str(it, "eventType"), "actorName" to str(it, "actorName"), "note" to str(it, "note")) },
        )
    }
    /** The reason rule: required (unless optional), at most 250 characters. */
    fun reason(c: Call, optional: Boolean): String? {
        val reason = str(c.body, "reason")?.trim()
        if (reason == null && !optional) bad("REASON_REQUIRED", "Enter a reason.")
        if ((reason?.length ?: 0) > 250) bad("REASON_TOO_LONG", "Keep the reason within 250 characters.")
        return reason
    }
    /** A request key seen before answers with the current card instead of acting twice. */
    fun repeated(c: Call) = str(c.body, "requestKey")?.let { key -> rows("customerCardEvents").any { str(it, "requestKey") == key } } ?: false
    fun event(c: Call, customerId: String?, type: String, note: String?) = insert("customerCardEvents", json(
        "customerId" to customerId, "eventType" to type, "note" to note, "actorName" to str(c.user, "displayName"),
        "createdAtUtc" to Instant.ofEpochMilli(now()).toString(), "requestKey" to str(c.body, "requestKey"),
    ))
    fun newCard(c: Call, customerId: String?): JSONObject {
        val next = (rows("customerCards").mapNotNull { str(it, "cardNumber")?.takeLast(8)?.toLongOrNull() }.maxOrNull() ?: 0) + 1
        return insert("customerCards", json("customerId" to customerId, "cardNumber" to "${c.s.businessCode}C%08d".format(next), "status" to "ACTIVE", "issuedAtUtc" to Instant.ofEpochMilli(now()).toString()))
    }

    get("/api/v1/customer-cards", need = "CUSTOMER_CARD_VIEW") { c ->
        val q = c.q("q")?.lowercase()
        val rows = ofBusiness("customers", c).map { view(it) }
            .filter { v -> q == null || listOf("customerName", "customerCode", "phone", "cardNumber").any { str(v, it)?.lowercase()?.contains(q) == true } }
            .sortedBy { str(it, "customerName") }.take(100)
        json("content" to rows.map { json("customerId" to str(it, "customerId"), "customerName" to str(it, "customerName"), "customerCode" to str(it, "customerCode"), "cardNumber" to str(it, "cardNumber")) })
    }

    get("/api/v1/customer-cards/customer/{customerId}", need = "CUSTOMER_CARD_VIEW") { c -> view(customer(c, c.p("customerId"))) }

    get("/api/v1/customer-cards/customer/{customerId}/download", need = "CUSTOMER_CARD_VIEW") { c ->
        val customer = customer(c, c.p("customerId"))
        val card = card(str(customer, "id")) ?: fail(404, "CARD_NOT_ISSUED", "This customer has no issued card.")
        val image = BufferedImage(428, 270, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
            color = if (str(card, "status") == "BLOCKED") Color(0x69, 0x7F, 0x80) else Color(0xF5, 0x66, 0x24); fillRect(0, 0, 428, 270)
            color = Color.WHITE
            font = Font(Font.SANS_SERIF, Font.BOLD, 20); drawString(str(c.business, "name").orEmpty(), 24, 44)
            font = Font(Font.MONOSPACED, Font.BOLD, 26); drawString(str(card, "cardNumber").orEmpty(), 24, 150)
            font = Font(Font.SANS_SERIF, Font.PLAIN, 18); drawString(str(customer, "fullName").orEmpty(), 24, 220)
            drawString(str(card, "status").orEmpty(), 300, 220)
            dispose()
        }
        Raw(ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray(), "image/jpeg")
    }

    post("/api/v1/customer-cards/customer/{customerId}/issue", need = "CUSTOMER_CARD_ISSUE") { c ->
        val customer = customer(c, c.p("customerId")); val id = str(customer, "id")
        if (repeated(c)) return@post view(customer)
        val reason = reason(c, optional = true)
        if (card(id) != null) fail(409, "CARD_ALREADY_ISSUED", "This customer already has a card.")
        newCard(c, id); event(c, id, "ISSUED", reason)
        view(customer)
    }

    post("/api/v1/customer-cards/{cardId}/{action}") { c ->
        val action = c.p("action")
        if (!c.has(if (action == "reissue") "CUSTOMER_CARD_ISSUE" else "CUSTOMER_CARD_STATUS_MANAGE")) fail(403, "ACCESS_DENIED", "You do not have permission for this action.")
        val card = find("customerCards", c.p("cardId")) ?: notFound("card")
        val customer = customer(c, str(card, "customerId")!!)
        if (repeated(c)) return@post view(customer)
        val reason = reason(c, optional = false)
        val status = str(card, "status")
        when (action) {
            "block" -> if (status == "ACTIVE") card.put("status", "BLOCKED").put("blockedAtUtc", Instant.ofEpochMilli(now()).toString()).put("blockReason", reason) else null
            "unblock" -> if (status == "BLOCKED") card.put("status", "ACTIVE").put("blockedAtUtc", JSONObject.NULL).put("blockReason", JSONObject.NULL) else null
            "reissue" -> if (status == "ACTIVE" || status == "BLOCKED") { card.put("status", "REPLACED"); newCard(c, str(customer, "id")) } else null
            else -> notFound("card action")
        } ?: fail(409, "CARD_STATUS_CONFLICT", "A ${status.orEmpty().lowercase()} card cannot be ${action}ed.")
        event(c, str(customer, "id"), action.uppercase() + "ED", reason)
        view(customer)
    }

    post("/api/v1/whatsapp/customer-cards/{customerId}/send", need = "CUSTOMER_CARD_SEND") { c ->
        val customer = customer(c, c.p("customerId"))
        val reason = reason(c, optional = false)
        val card = card(str(customer, "id"))
        if (card == null || str(card, "status") != "ACTIVE") fail(409, "CARD_NOT_ACTIVE", "Only an active card can be sent.")
        val phone = str(customer, "phone") ?: fail(422, "PHONE_MISSING", "The customer has no mobile number.")
        if (!repeated(c)) event(c, str(customer, "id"), "SENT", reason)
        json("recipient" to phone, "status" to "QUEUED")
    }
}
