/*
 * Runs Point of Sale through ErpAppRule from opening a shift to closing it, and checks the
 * sessions, sales and OTP challenges ErpStub records; two plain tests cover the payment helpers
 * checkoutDefinitelyRejected, checkoutFailureMessage, canRetainCashChange and
 * redemptionPaymentBlock. Each UI test starts with startShift, which picks a terminal, enters the
 * opening float and confirms it; shirtInCart and pay then carry a one-item bill to a completed
 * sale. Several steps pick a node by index, so they depend on the order in which the screen lays
 * out toggles, text fields and repeated buttons.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.renvedex.erp.android.data.ErpFailure
import com.renvedex.erp.android.screens.canRetainCashChange
import com.renvedex.erp.android.screens.checkoutDefinitelyRejected
import com.renvedex.erp.android.screens.checkoutFailureMessage
import com.renvedex.erp.android.screens.redemptionPaymentBlock
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ErpStub

/** Point of Sale: open a shift, sell from the touch catalogue, take payment, receipts, close the shift. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class PosTest {
    @get:Rule val app = ErpAppRule()

    private fun openPos() {
        app.signIn()
        // Waiting for the signed-in user's name makes sure sign-in finished before the module is
        // opened.
        app.waitFor("Asha Admin")
        app.openModule("Sales", "Point of Sale")
    }

    /** Opens POS and starts the first shift of the day on POS-1 with 20 notes of ₹100. */
    private fun startShift(open: () -> Unit = ::openPos) {
        // open lets a test reach POS another way, as the wide layout does through its side column.
        open()
        app.click("Select terminal…")
        app.click("POS-1")
        app.waitFor("Opening float counted from the store safe")
        // The first toggle and the seventh text field are chosen by index, so adding or reordering
        // controls on this form changes which nodes these steps pick.
        app.compose.onAllNodes(isToggleable())[0].performClick()
        // 20 notes of 100 make the 2000 opening cash asserted later.
        app.compose.onAllNodes(hasSetTextAction())[6].performTextInput("20")
        app.click("Confirm & start POS session")
        // Starting asks for a second review before the session opens.
        app.waitFor("Review POS opening")
        app.click("Confirm opening")
        app.waitFor("Search products")
    }

    private fun clickNth(text: String, index: Int) {
        app.waitFor(text)
        // Takes the index-th clickable node with this text in screen order, for buttons that
        // repeat on each cart line.
        app.compose.onAllNodes(hasText(text) and hasClickAction())[index].performClick()
    }

    /** Adds the medium T-shirt (one batch, ₹449) and shows the cart. */
    private fun shirtInCart() {
        app.click("Medium")
        app.click("View cart (1)")
        // The cart shows the shirt's single-batch price.
        app.waitFor("₹449")
    }

    private fun pay(amount: String) {
        // Walks the payment steps in order; amount is what is typed as received.
        app.click("Proceed to payment")
        app.type("Amount received", amount)
        app.click("Review payment")
        app.click("Complete sale")
    }

    @Test
    fun startAShiftWithItsOpeningCash() {
        startShift()
        // single fails if the signed-in user has no session or more than one, so this also checks
        // no duplicate was created.
        val session = ErpStub.rows("posSessions").single { it.optString("userId") == "a1000000-0000-4000-8000-000000000001" }
        assertEquals("POS-1", session.getString("terminalCode"))
        assertEquals(2000, session.getInt("openingCash"))
        // Coming back to POS refreshes the open session instead of asking for a new shift.
        app.compose.onNodeWithContentDescription("Back").performClick()
        app.click("Point of Sale")
        app.waitFor("Search products")
        assertFalse(app.has("Confirm & start POS session"))
    }

    @Test
    fun browseAndSearchTheProductGrid() {
        startShift()
        app.waitFor("Basmati Rice 5 kg")
        assertTrue(app.has("Choose batch"))
        assertTrue(app.has("Out of stock"))
        assertTrue(app.has("₹449"))
        app.type("Search products", "oil")
        // The rice tile leaving shows the search has filtered the grid.
        app.compose.waitUntil(15_000) { !app.has("Basmati Rice 5 kg") }
        assertTrue(app.has("Sunflower Oil 1 L"))
        // The tiles' pictures come from the stand-in.
        var model: ErpViewModel? = null
        app.scenario!!.onActivity { model = ViewModelProvider(it)[ErpViewModel::class.java] }
        // productImage is a suspend call, run blocking here; a non-null result means a picture
        // came back for that path.
        assertNotNull(runBlocking { model!!.productImage("/api/v1/touch-pos/images/a7800000-0000-4000-8000-000000000004") })
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun onAWideTabletTheCartStaysAtMost350dpWide() {
        // The wide layout's side column opens Point of Sale from its Sales row.
        startShift { app.signIn(); app.click("Sales") }
        app.waitFor("Basmati Rice 5 kg")
        // The total's label takes the cart's width less its padding and the amount beside it.
        val label = app.compose.onNodeWithText("Total").fetchSemanticsNode()
        // Divides the label's pixel width by the density to get dp; the label stays under 350 only
        // if the cart column is capped.
        assertTrue(label.size.width / label.layoutInfo.density.density < 350)
    }

    @Test
    fun chooseABatchAndEditTheCart() {
        startShift()
        app.click("Choose batch")
        app.waitFor("Batch identity required")
        // This product needs a batch chosen before it can be added.
        app.click("B-RICE-02 · expires 2027-01-31")
        app.click("Add batch")
        app.click("Medium")
        app.click("Medium")
        app.click("View cart (2)")
        app.waitFor("Cart (2)")
        // Newest line first: the shirts (2), then the rice.
        app.waitFor("₹1,473")
        // Minus on the first line, the shirts, removes one shirt: 1,473 less 449 is 1,024.
        clickNth("−", 0)
        app.waitFor("₹1,024")
        // The second minus belongs to the rice line of quantity one, so the line is removed.
        clickNth("−", 1)
        app.compose.waitUntil(15_000) { !app.has("Basmati Rice 5 kg") }
        app.waitFor("Cart (1)")
    }

    @Test
    fun priceTheBillAndAttachACustomerWithPoints() {
        startShift()
        shirtInCart()
        app.compose.onNodeWithContentDescription("Bill breakdown").performClick()
        app.waitFor("Subtotal")
        // 499 less the 50 shown is the 449 in the cart.
        assertTrue(app.has("₹499"))
        assertTrue(app.has("₹50"))
        app.click("Add customer")
        app.type("Customer name or phone", "Meera")
        app.click("Meera Nair · +91 98200 11001")
        app.waitFor("60 points available")
    }

    @Test
    fun redeemPointsWithAnOtp() {
        startShift()
        shirtInCart()
        app.click("Add customer")
        app.type("Customer name or phone", "Meera")
        app.click("Meera Nair · +91 98200 11001")
        // Entering points drops the payable from 449 to 399 and blocks payment until the OTP is
        // verified.
        app.type("Redeem points", "50")
        app.waitFor("Verify the points OTP before proceeding to payment.")
        app.waitFor("₹399")
        app.click("Send points OTP")
        app.waitFor("Points OTP")
        // The code is read from the challenge ErpStub recorded; single also asserts exactly one
        // challenge was issued.
        app.type("Points OTP", ErpStub.rows("pointChallenges").single().getString("code"))
        app.click("Verify OTP")
        app.waitFor("Points OTP verified")
        assertFalse(app.has("Verify the points OTP before proceeding to payment."))
        pay("399")
        app.waitFor("Sale completed")
        assertEquals(50, ErpStub.rows("sales").last().getInt("pointsUsed"))
    }

    @Test
    fun holdTheBillAndTakeItBack() {
        startShift()
        shirtInCart()
        app.click("Hold bill")
        app.waitFor("Bill saved as draft.")
        app.click("Clear")
        app.click("Clear cart")
        app.waitFor("Add products to begin a sale")
        app.click("POS options")
        app.click("Held bills")
        app.click("Resume a held bill")
        app.click("Review & Resume a held bill")
        app.click("Confirm")
        app.waitFor("Held bill resumed.")
        app.waitFor("Cart (1)")
        app.waitFor("₹449")
    }

    @Test
    fun takePaymentAndCompleteTheSale() {
        startShift()
        shirtInCart()
        // Paying 500 on 449 leaves 51 in change, which the stored sale records.
        pay("500")
        app.waitFor("Sale completed")
        val sale = ErpStub.rows("sales").last()
        assertEquals(449, sale.getInt("netAmount"))
        assertEquals(51, sale.getInt("changeReturnedAmount"))
        app.click("Done")
        // A second bill split between card and UPI.
        app.click("Add items")
        app.click("Medium")
        app.click("View cart (1)")
        app.waitFor("₹449")
        app.click("Proceed to payment")
        // The first toggle sharing a parent with the Split payment label turns split mode on.
        app.compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Split payment")))[0].performClick()
        app.type("CARD amount", "200")
        app.type("UPI amount", "249")
        app.type("Payment reference", "TXN-77")
        app.type("Amount received", "449")
        app.click("Review payment")
        app.click("Complete sale")
        app.waitFor("Sale completed")
        val tenders = ErpStub.rows("sales").last().getJSONArray("tenders")
        // Compared as a set, so the order of tenders in the sale does not matter.
        assertEquals(setOf("CARD", "UPI"), (0 until tenders.length()).map { tenders.getJSONObject(it).getString("mode") }.toSet())
    }

    @Test
    fun anUnderpaidBillIsRefused() {
        startShift()
        shirtInCart()
        val before = ErpStub.rows("sales").size
        pay("400")
        // The server's error code follows the message, in the form checkoutFailureMessage builds.
        app.waitFor("Error: INVALID_PAYMENT_AMOUNT", substring = true)
        // No sale row was added for the refused payment.
        assertEquals(before, ErpStub.rows("sales").size)
    }

    @Test
    fun showTheReceiptAndFindOneByInvoiceNumber() {
        startShift()
        shirtInCart()
        pay("449")
        app.waitFor("SALES RECEIPT")
        val number = ErpStub.rows("sales").last().getString("invoiceNumber")
        app.waitFor(number, substring = true)
        app.click("Done")
        app.click("Find receipt")
        // A different invoice from the sale just made; its customer and rice line show the lookup
        // loaded it.
        app.type("Invoice number", "RDX-MAIN-000101")
        app.click("Find invoice")
        app.waitFor("Meera Nair")
        assertTrue(app.has("Basmati Rice 5 kg"))
    }

    @Test
    fun quickActionsAndForceClosingActiveShifts() {
        startShift()
        app.click("POS options")
        app.click("Shift report")
        app.click("Open")
        app.waitFor("Expected Cash")
        // Expected cash equals the 2000 opening float, since no sale happened in this shift.
        assertTrue(app.has("2000"))
        app.click("Close")
        app.click("Active shifts")
        app.click("Charan Clerk", substring = true)
        app.type("Reason *", "Left without closing")
        app.click("Review & Force-close shift")
        app.click("Confirm")
        // The force-close is checked in ErpStub's stored sessions, so the wait polls those rows
        // rather than the screen.
        app.compose.waitUntil(15_000) { ErpStub.rows("posSessions").any { it.optString("status") == "FORCE_CLOSED" } }
        assertEquals("Left without closing", ErpStub.rows("posSessions").first { it.optString("username") == "clerk" }.getString("closeReason"))
    }

    @Test
    fun closeTheShiftByHandingItOver() {
        startShift()
        app.click("Close shift")
        app.type("Counted closing cash", "2000")
        app.click("Charan Clerk · clerk")
        // The second matching toggle is scrolled into view first, because the tall form can leave
        // it off screen.
        app.compose.onAllNodes(isToggleable() and hasAnySibling(hasText("I counted the cash and confirm this shift.")))[1].performScrollTo().performClick()
        app.click("Next shift")
        app.click("Submit only")
        app.waitFor("Confirm & start POS session")
        val closed = ErpStub.rows("posSessions").single { it.optString("username") == "admin" }
        assertEquals("CLOSED", closed.getString("status"))
        // handedOverTo holds the id of the user chosen in the hand-over list.
        assertEquals("a1000000-0000-4000-8000-000000000002", closed.getString("handedOverTo"))
    }

    @Test
    fun paymentRules() {
        // A 409 counts as definitely rejected for the payment-amount and expired-OTP codes but not
        // for SESSION_NOT_OPEN, and a 503 does not count.
        assertTrue(checkoutDefinitelyRejected(ErpFailure(409, "INVALID_PAYMENT_AMOUNT", "Short.")))
        assertTrue(checkoutDefinitelyRejected(ErpFailure(409, "POINT_REDEMPTION_OTP_EXPIRED", "Expired.")))
        assertFalse(checkoutDefinitelyRejected(ErpFailure(409, "SESSION_NOT_OPEN", "Closed.")))
        assertFalse(checkoutDefinitelyRejected(ErpFailure(503, "UNAVAILABLE", "Down.")))
        // The server's message comes first, then a blank line and the error code.
        assertEquals("Short.\n\nError: INVALID_PAYMENT_AMOUNT", checkoutFailureMessage(ErpFailure(409, "INVALID_PAYMENT_AMOUNT", "Short.")))
        val quote = JSONObject().put("netPayable", 449).put("previousCreditDue", 0)
        // Change may be kept only for cash with a customer attached and more received than
        // payable: 500 on 449 qualifies, while no customer, exactly 449 or UPI each fail.
        assertTrue(canRetainCashChange(quote, "CASH", "500", hasCustomer = true))
        assertFalse(canRetainCashChange(quote, "CASH", "500", hasCustomer = false))
        assertFalse(canRetainCashChange(quote, "CASH", "449", hasCustomer = true))
        assertFalse(canRetainCashChange(quote, "UPI", "500", hasCustomer = true))
    }

    @Test
    fun redeemedPointsBlockPaymentUntilVerified() {
        val quote = JSONObject().put("netPayable", 399).put("previousCreditDue", 0)
        // Blank points means no redemption, so nothing blocks payment; text that isn't a number
        // and negative counts get their own messages.
        assertNull(redemptionPaymentBlock(quote, "", ""))
        assertEquals("Enter a valid points amount.", redemptionPaymentBlock(quote, "ten", ""))
        assertEquals("Points cannot be negative.", redemptionPaymentBlock(quote, "-5", ""))
        assertEquals("Verify the points OTP before proceeding to payment.", redemptionPaymentBlock(quote, "50", ""))
        // A valid count passes once a challenge id is present.
        assertNull(redemptionPaymentBlock(quote, "50", "challenge-1"))
    }
}
