/*
 * Tests the Customer Virtual Cards module under Robolectric in two ways. The UI tests sign in,
 * search for a customer, open their card and act through confirmation dialogs, then check status
 * texts, events and the saved image. Two pure functions are checked directly: cardActions, which
 * picks the offered actions from card status and authorities, and cardActionPath, which builds
 * request paths. see scrolls the card pane before looking, because the content can sit below the
 * visible area.
 */
package com.renvedex.erp.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.renvedex.erp.android.screens.cardActionPath
import com.renvedex.erp.android.screens.cardActions
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerCardsTest {
    @get:Rule val app = ErpAppRule()

    /**
     * The search defaults to the first five characters of the name, such as "Kiran".
     */
    private fun openCustomer(name: String, search: String = name.take(5)) {
        app.signIn()
        app.openModule("People", "Customer Virtual Cards")
        app.waitFor("Anjali Desai")
        app.type("Name, mobile, customer code or card", search)
        app.click(name)
    }

    /** Waits until the card pane shows a node, scrolling its list to it. */
    private fun see(matcher: SemanticsMatcher) = app.compose.waitUntil(15_000) {
        // Scrolling throws while the node is not yet in the list or no scrollable exists.
        // runCatching lets the wait retry until the matcher appears or 15 seconds pass.
        runCatching { app.compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(matcher) }
        app.compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }
    private fun see(text: String, substring: Boolean = false) = see(hasText(text, substring))

    /** The dialog's own button (the screen's action button carries the same word). */
    private fun dialogButton(label: String) = hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())

    /**
     * Runs the confirmation flow for label, typing the reason first when one is given.
     */
    private fun confirm(label: String, reason: String? = null) {
        see(label)
        app.click(label)
        if (reason != null) {
            // With a reason to type, the test first waits for the dialog's button to show as
            // disabled. This proves the dialog is open and that it cannot be confirmed before a
            // reason is entered.
            app.compose.waitUntil(15_000) { app.compose.onAllNodes(dialogButton(label) and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
            app.type("Reason", reason)
        }
        // The button turns enabled once the dialog allows confirming, and only then is it clicked.
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(dialogButton(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNode(dialogButton(label)).performClick()
    }

    @Test
    fun findACardAndSeeItsDetailEventsAndImage() {
        // Searches by card code instead of by name.
        openCustomer("Rahul Verma", search = "RDXC00000002")
        see("Status: BLOCKED")
        see("Card reported lost", substring = true)
        see("BLOCKED", substring = true)
        see(hasContentDescription("Customer card RDXC00000002"))
        app.click("Find another")
        app.waitFor("Rahul Verma")
        // The list comes back still filtered by the card code, so another customer stays hidden.
        assertFalse(app.has("Meera Nair"))
        app.click("Back")
        app.waitFor("Team")
    }

    @Test
    fun issueBlockUnblockReissueAndSendACard() {
        openCustomer("Kiran Shah")
        see("Status: NOT_ISSUED")
        confirm("Issue virtual card")
        see("Card was updated.")
        see("Card: RDXC00000003")
        // 260 characters exceeds the 250-character cap checked below.
        val reason = "x".repeat(260)
        confirm("Block card", reason)
        see("Status: BLOCKED")
        // The reason is cut to 250 characters as it is typed, and the stand-in stored that.
        see("x".repeat(250), substring = true)
        // No run of 251 x characters proves the text was cut rather than wrapped or split.
        assertFalse(app.has("x".repeat(251), substring = true))
        confirm("Unblock card", "Found the card")
        see("Status: ACTIVE")
        confirm("Reissue card", "Worn out")
        see("Card was reissued.")
        see("Card: RDXC00000004")
        confirm("Send on WhatsApp")
        see("Card was sent to +91 98200 11003.")
        // The send is a card event, seen when the customer is opened again.
        app.click("Find another")
        app.click("Kiran Shah")
        see("- SENT", substring = true)
    }

    @Test
    fun saveTheCardImageToThePickedFile() {
        openCustomer("Meera Nair")
        see(hasContentDescription("Customer card RDXC00000001"))
        see("Save customer card")
        app.click("Save customer card")
        // The shadow resolver maps this fixed URI to an in-memory stream, so the written bytes can
        // be inspected.
        val uri = Uri.parse("content://documents/customer-card.jpg")
        val written = ByteArrayOutputStream()
        // The scenario is nullable, and !! asserts the activity was launched.
        app.scenario!!.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            // The save starts an activity for a result. The test checks the suggested file name,
            // then returns OK with the URI as if a file had been picked.
            assertEquals("customer-card-RDXC00000001.jpg", started.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(activity.contentResolver).registerOutputStream(uri, written)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        see("Card image saved.")
        val bytes = written.toByteArray()
        // The size is checked first, so the && stops before indexing an empty array. 0xFF 0xD8 is
        // the JPEG start-of-image marker.
        assertTrue(bytes.size > 100 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte())
    }

    @Test
    fun actionsFollowTheCardStatusAndTheAuthorities() {
        val all = setOf("CUSTOMER_CARD_ISSUE", "CUSTOMER_CARD_STATUS_MANAGE", "CUSTOMER_CARD_SEND")
        // Keeps only each action's id, the pair's first element, using all three authorities
        // unless told otherwise.
        fun ids(card: JSONObject, permissions: Set<String> = all) = cardActions(card, permissions).map { it.first }
        val unissued = JSONObject().put("customerId", "c1")
        val active = JSONObject(unissued.toString()).put("cardId", "k1").put("status", "ACTIVE")
        // A card that was never issued offers issue and send.
        assertEquals(listOf("issue", "send"), ids(unissued))
        assertEquals(listOf("block", "reissue", "send"), ids(active))
        assertEquals(listOf("unblock", "reissue", "send"), ids(JSONObject(active.toString()).put("status", "BLOCKED")))
        // A replaced card offers only send.
        assertEquals(listOf("send"), ids(JSONObject(active.toString()).put("status", "REPLACED")))
        // Without the issue and status authorities, an active card offers only send.
        assertEquals(listOf("send"), ids(active, setOf("CUSTOMER_CARD_SEND")))
        assertEquals("/api/v1/customer-cards/k1/block", cardActionPath(active, "block"))
        // Block is built from the cardId, while send is built from the customerId, so a path can
        // be built even when no card exists.
        assertEquals("/api/v1/whatsapp/customer-cards/c1/send", cardActionPath(unissued, "send"))
        assertEquals("This customer has no issued card.", runCatching { cardActionPath(unissued, "reissue") }.exceptionOrNull()?.message)
        assertEquals("Select a customer.", runCatching { cardActionPath(JSONObject(), "issue") }.exceptionOrNull()?.message)
    }

    @Test
    fun sendingWithoutAnActiveCardShowsTheErpError() {
        openCustomer("Priya Iyer")
        see("Status: NOT_ISSUED")
        confirm("Send on WhatsApp")
        // The error comes from the ERP, because the client still offers send without an active
        // card.
        app.waitFor("Only an active card can be sent.")
        app.click("Cancel")
        see("No card events.")
    }
}
