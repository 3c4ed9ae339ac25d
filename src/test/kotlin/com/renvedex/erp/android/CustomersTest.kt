/*
 * Drives the customers module end to end under Robolectric through ErpAppRule, using ErpStub's
 * customer and receipt rows as data, and also calls three screen functions directly. The helpers
 * build on one another: openCustomers signs in and waits for the full list, search scrolls the
 * search box into view and then clears and retypes it, and openAccount searches and opens the
 * account dialog. journal writes a pending receipt into shared preferences, and each journal test
 * calls it before opening the account that shows it. Dialog buttons are clicked through
 * clickInDialog because the list behind the dialog has buttons with the same names.
 */
package com.renvedex.erp.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.renvedex.erp.android.screens.customerLedgerQuery
import com.renvedex.erp.android.screens.customerReceiptBody
import com.renvedex.erp.android.screens.customerSearchScore
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.ErpStub

@RunWith(RobolectricTestRunner::class)
class CustomersTest {
    /**
     * A new rule runs for each test, and ErpAppRule starts and resets ErpStub then closes the
     * activity afterwards, so customer rows and receipt numbers start from the same seed in every
     * test.
     */
    @get:Rule val app = ErpAppRule()

    /**
     * Id of the CUS-0001 row in ErpStub. The consent test looks that row up by this id, and
     * journal puts it last in the preference key.
     */
    private val meera = "e1000000-0000-4000-8000-000000000001"

    /**
     * Waits for the seeded count of 16 so that later steps never act on a half-loaded list; the
     * add test then expects 17.
     */
    private fun openCustomers(user: String = "admin", password: String = "admin123") {
        app.signIn(user, password)
        app.openModule("People", "Customers")
        app.waitFor("16 customers")
    }

    /** Brings a row of the customer list into view (the list only draws what is on screen). */
    private fun scrollTo(text: String, substring: Boolean = false) {
        // Tries each scrollable node in turn, since only one of them may hold the row. runCatching
        // turns a failed scroll into false, so the wait keeps polling for up to 15 seconds, and
        // any stops at the first list that succeeds.
        app.compose.waitUntil(15_000) {
            app.compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().indices.any { i ->
                runCatching { app.compose.onAllNodes(hasScrollToNodeAction())[i].performScrollToNode(hasText(text, substring)) }.isSuccess
            }
        }
    }

    /**
     * Clears the box before typing because app.type only adds text, so a second search would
     * otherwise be appended to the first. The box is scrolled into view first because the list may
     * have moved it off screen.
     */
    private fun search(text: String) {
        scrollTo("Search")
        app.compose.onNode(hasSetTextAction() and hasText("Search")).performTextClearance()
        app.type("Search", text)
    }

    /** Clicks a button inside the open dialog (the list behind it has buttons of the same name). */
    private fun clickInDialog(text: String, substring: Boolean = false) {
        // Only enabled, clickable nodes under a dialog count, so a disabled Save or the list's own
        // buttons are never chosen.
        val target = hasText(text, substring) and hasClickAction() and isEnabled() and hasAnyAncestor(isDialog())
        app.compose.waitUntil(15_000) { app.compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        val nodes = app.compose.onAllNodes(target)
        // When several dialog nodes carry the text, takes the last match in the semantics tree
        // rather than the first.
        nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
    }

    /**
     * onNode needs exactly one editable field with this label, so the label must be unique on
     * screen. Clearing first makes the new value replace the old text rather than extend it.
     */
    private fun replace(label: String, value: String) {
        app.waitFor(label)
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(value)
    }

    /**
     * Waits for the dialog title built from the name, so callers can use the account dialog
     * straight away.
     */
    private fun openAccount(name: String) {
        search(name)
        scrollTo("Account")
        app.click("Account")
        app.waitFor("$name account")
    }

    /** A receipt request left in the device journal, as after a post whose answer never arrived. */
    private fun journal(value: String) {
        // The key is pipe-joined and ends with the customer id, and the journal tests expect the
        // retry prompt on that customer's account after writing under it. commit() writes at once,
        // so the entry is stored before the app is opened.
        val key = "customer-account|https://backoffice.example|51000000-0000-4000-8000-000000000001|a1000000-0000-4000-8000-000000000001|$meera"
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("checkout_journal", Context.MODE_PRIVATE).edit().putString(key, value).commit()
    }

    /**
     * Wraps a cash advance body from customerReceiptBody as {type, body} JSON. The conflict test
     * reuses a request id here with a different amount.
     */
    private fun advance(requestId: String, amount: Int) = JSONObject().put("type", "advance-receipts").put("body",
        customerReceiptBody(requestId, "advance-receipts", amount.toString(), "CASH", "", "", "Advance for order", "", "")).toString()

    @Test
    fun listsSearchesAndPagesCustomers() {
        // Sixteen customers span two pages: CUS-0008 is on page 1, CUS-0007 is on page 2, and
        // CUS-0002 appears only on page 1.
        openCustomers()
        assertTrue(app.has("CUS-0008 · Anjali Desai"))
        scrollTo("1 / 2")
        app.click(">")
        app.waitFor("2 / 2")
        scrollTo("CUS-0007 · Vikram Rao")
        assertFalse(app.has("CUS-0002 · Rahul Verma"))
        // Two terms, each must match: a city, and a name one letter off ("meeta" for Meera).
        search("mumbai meeta")
        app.waitFor("CUS-0001 · Meera Nair")
        // With a single match the page labels disappear, so search results are not split into
        // pages.
        assertFalse(app.has("CUS-0003 · Kiran Shah") || app.has("1 / 2") || app.has("2 / 2"))
        assertTrue(app.has("Golden"))
    }

    @Test
    fun addsACustomerAndEditsOneWithWhatsAppConsent() {
        // Saving the empty form first checks that the name is required.
        openCustomers()
        app.click("Add customer")
        app.waitFor("Full name")
        clickInDialog("Save")
        app.waitFor("Enter the customer name.")
        app.type("Full name", "Zoya Ali")
        app.type("Phone", "9820099999")
        clickInDialog("Save")
        // The new customer takes the next code after the 16 seeded ones.
        app.waitFor("Customer CUS-0017 created.")
        app.waitFor("17 customers")

        search("Meera")
        scrollTo("Edit")
        app.click("Edit")
        app.waitFor("Customer opted in on the current phone number")
        // Changing the phone means the earlier opt-in no longer applies, so the dialog asks for
        // consent on the new number and keeps Save disabled until it is given.
        replace("Phone", "+91 98200 55555")
        app.waitFor("Customer confirmed WhatsApp consent on the new phone number")
        app.compose.onNode(hasText("Save") and hasAnyAncestor(isDialog()) and isNotEnabled()).assertExists()
        // The last check box of the dialog is the one beside that text.
        val boxes = app.compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))
        // Scrolls first because the box may sit below the visible part of the dialog.
        boxes[boxes.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
        clickInDialog("Save")
        app.waitFor("Customer CUS-0001 updated.")
        app.waitFor("+91 98200 55555")
    }

    @Test
    fun aProfileSavedWhileTheConsentCouldNotLoadKeepsTheConsent() {
        openCustomers()
        search("Meera")
        scrollTo("Edit")
        // Gone from the ERP while the dialog opens, so its consent cannot be read; back before the save.
        val row = ErpStub.find("customers", meera)!!
        // Removing the row makes the consent lookup fail when Edit opens, which is what the retry
        // prompt below waits for.
        ErpStub.rows("customers").remove(row)
        app.click("Edit")
        app.waitFor("Retry WhatsApp consent")
        ErpStub.rows("customers").add(row)
        replace("City", "Pune")
        clickInDialog("Save")
        app.waitFor("Customer CUS-0001 updated.")
        // row is the object that was added back to ErpStub's list; the assertion checks that its
        // consent is still opted in after a save made while the consent could not be shown.
        assertTrue(row.getJSONObject("whatsappConsent").getBoolean("optedIn"))
    }

    @Test
    fun deactivatesACustomerAndSendsTheCard() {
        openCustomers()
        search("Rahul")
        scrollTo("Deactivate")
        // Deactivation goes through a confirmation dialog, and afterwards the row offers Activate
        // instead.
        app.click("Deactivate")
        clickInDialog("Deactivate customer")
        app.waitFor("Customer deactivated.")
        scrollTo("Activate")

        search("Meera")
        scrollTo("Send")
        // The send dialog names the number the card goes to; this customer has consent, so the
        // send succeeds.
        app.click("Send")
        app.waitFor("Send the customer card to +91 98200 11001 on WhatsApp.")
        clickInDialog("Send")
        app.waitFor("Customer card sent.")
    }

    @Test
    fun cardIsNotSentWithoutWhatsAppConsent() {
        openCustomers()
        // This customer has not opted in, so the send is refused only after it is confirmed in the
        // dialog.
        search("Sunil")
        scrollTo("Send")
        app.click("Send")
        clickInDialog("Send")
        app.waitFor("The customer has not opted in to WhatsApp messages.")
    }

    @Test
    fun clerkSeesNoCustomerActionsButTheAccount() {
        openCustomers("clerk", "clerk123")
        assertFalse(app.has("Add customer"))
        // Scrolling to Edit first proves that Edit buttons exist, so a zero count of enabled ones
        // means they are disabled, not missing.
        scrollTo("Edit")
        app.compose.onAllNodes(hasText("Edit") and isEnabled()).assertCountEquals(0)
        assertTrue(app.compose.onAllNodes(hasText("Account") and isEnabled()).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun convertsAnInvoicePaymentToCreditThroughTheInvoiceSearch() {
        openCustomers()
        openAccount("Meera Nair")
        app.click("Convert invoice payment to credit")
        // Typing part of the invoice number runs the search, and the match is picked from the
        // results by its prefix.
        app.type("Invoice", "000101")
        app.click("RDX-MAIN-000101 ·", substring = true)
        app.waitFor("RDX-MAIN-000101 selected")
        assertTrue(app.has("Invoice payment converted to credit RDX-MAIN-000101"))
        app.type("Amount", "100")
        // A due date 30 days ahead keeps the date valid whatever day the test runs.
        app.type("Due date", LocalDate.now().plusDays(30).toString())
        // The correction prompt appears before any save, and the save goes through once a
        // correction is chosen.
        app.waitFor("Select the original payment correction.")
        app.click("Select original payment correction ▾")
        app.click("Short payment received")
        clickInDialog("Save receipt")
        app.waitFor("Receipt saved.")
        // The seeded ledger runs to CAR-00012, so this receipt is numbered CAR-00013.
        app.waitFor("CAR-00013")
        clickInDialog("Close")
        app.waitFor("CAR-00013 · MANUAL CREDIT", substring = true)
    }

    @Test
    fun pendingReceiptIsRetriedOnceOrDiscarded() {
        // Written before sign-in, so the prompt is already there when the account opens.
        journal(advance("journal-1", 300))
        openCustomers()
        openAccount("Meera Nair")
        app.waitFor("Retry the same receipt until it succeeds, or discard it.")
        clickInDialog("Retry receipt")
        app.waitFor("Receipt saved.")
        clickInDialog("Close")
        // The retried receipt appears in the ledger, and the prompt is gone because the journal
        // entry was used.
        app.waitFor("CAR-00013 · ADVANCE RECEIPT")
        assertFalse(app.has("Retry receipt"))
        // The first Close dismissed the receipt result; this one closes the account dialog so that
        // it can be reopened.
        clickInDialog("Close")

        // A second entry, this time discarded. The next receipt then takes CAR-00014, so the
        // discarded one was never posted.
        journal(advance("journal-2", 50))
        openAccount("Meera Nair")
        clickInDialog("Discard pending")
        app.compose.waitUntil(5_000) { !app.has("Retry receipt") }
        app.type("Amount", "75")
        app.type("Reason", "Next advance")
        clickInDialog("Save receipt")
        app.waitFor("CAR-00014")
    }

    @Test
    fun journalKeepsAConflictingRequestAndDropsARejectedOne() {
        journal(advance("journal-1", 300))
        openCustomers()
        openAccount("Meera Nair")
        clickInDialog("Retry receipt")
        app.waitFor("Receipt saved.")
        clickInDialog("Close")
        // Both dialogs are closed before the journal is rewritten, so reopening the account reads
        // the new entry.
        clickInDialog("Close")
        // The same request id with another amount: a conflict, kept for another retry.
        journal(advance("journal-1", 999))
        openAccount("Meera Nair")
        clickInDialog("Retry receipt")
        app.waitFor("This request id was already used for a different receipt.", substring = true)
        // The Retry button stays because the conflicting entry is kept.
        assertTrue(app.has("Retry receipt"))
        clickInDialog("Close")
        // More than the customer owes: rejected (422), so the journal lets it go.
        journal(JSONObject().put("type", "credit-collections").put("body",
            customerReceiptBody("journal-3", "credit-collections", "99999", "CASH", "", "", "Too much", "", "")).toString())
        openAccount("Meera Nair")
        clickInDialog("Retry receipt")
        app.waitFor("The customer owes only", substring = true)
        // The prompt goes away after the rejection, which shows the entry was removed.
        app.compose.waitUntil(5_000) { !app.has("Retry receipt") }
    }

    @Test
    fun ledgerPagesFiltersByDateAndExportsCsv() {
        openCustomers()
        openAccount("Meera Nair")
        // The test's dispatcher runs the dialog's first load beside its first drawing, which can
        // miss the result; any edit draws the dialog again.
        app.type("From", "2020-01-01")
        // The first page holds the newest receipts. CAR-00002 appears only after Next, and Next is
        // then disabled, so there are exactly two pages.
        app.waitFor("CAR-00012 · CREDIT COLLECTION")
        assertFalse(app.has("CAR-00002 · ACCOUNT RECEIVABLE"))
        app.click("Next")
        app.waitFor("CAR-00002 · ACCOUNT RECEIVABLE")
        assertTrue(app.compose.onAllNodes(hasText("Next") and isEnabled()).fetchSemanticsNodes().isEmpty())

        // A range from 20 days ago to today keeps CAR-00008 and leaves out CAR-00007 and
        // CAR-00002.
        replace("From", LocalDate.now().minusDays(20).toString())
        app.type("To", LocalDate.now().toString())
        app.click("Apply")
        app.waitFor("CAR-00008 · ACCOUNT RECEIVABLE")
        assertFalse(app.has("CAR-00007 · ADVANCE RECEIPT") || app.has("CAR-00002 · ACCOUNT RECEIVABLE"))

        val file = ByteArrayOutputStream()
        val uri = Uri.parse("content://documents/customer-account-ledger.csv")
        // Robolectric's shadow content resolver hands the app this in-memory stream for the uri,
        // so the exported bytes can be read back below.
        app.scenario!!.onActivity { shadowOf(it.contentResolver).registerOutputStream(uri, file) }
        app.click("Export CSV")
        // Export starts an activity for a result with the file name as EXTRA_TITLE. Feeding back
        // RESULT_OK with the uri lets the app write to the registered stream.
        app.scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals("customer-account-ledger.csv", request.intent.getStringExtra(Intent.EXTRA_TITLE))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        app.waitFor("File exported.")
        val csv = file.toString(Charsets.UTF_8)
        // The CSV carries the header and only the rows that pass the applied date filter.
        assertTrue(csv.startsWith("Receipt,Date") && "CAR-00008" in csv && "CAR-00007" !in csv)
    }

    @Test
    fun ledgerDatesMustBeInOrderAndParse() {
        // A From after To throws IllegalArgumentException. In the second call the empty To is left
        // out, the search text is trimmed to "cash box" and encoded as cash%20box, page 2 is
        // appended, and size=10 appears without being passed.
        assertThrows(IllegalArgumentException::class.java) { customerLedgerQuery("2026-02-10", "2026-02-01", "ALL", "") }
        assertEquals("accountType=ALL&from=2026-02-01&q=cash%20box&page=2&size=10", customerLedgerQuery("2026-02-01", "", "ALL", " cash box ", 2))
        // In the dialog a bad date shows as a ledger error instead of ending the app.
        openCustomers()
        openAccount("Meera Nair")
        app.type("From", LocalDate.now().toString())
        // From today and To yesterday trips the order check; after that, a word in To trips the
        // parse check.
        app.type("To", LocalDate.now().minusDays(1).toString())
        app.click("Apply")
        app.waitFor("To date must be on or after From date.")
        replace("To", "yesterday")
        app.click("Apply")
        app.waitFor("could not be parsed", substring = true)
        // The dialog stays open after both errors.
        assertTrue(app.has("Receipts"))
    }

    @Test
    fun receiptRulesAndSearchScores() {
        // message returns the error that customerReceiptBody throws, or null when the body builds.
        fun message(type: String, amount: String, payment: String = "CASH", invoice: String = "", reference: String = "", due: String = "", correction: String = "") =
            runCatching { customerReceiptBody("r", type, amount, payment, invoice, reference, "Reason", due, correction) }.exceptionOrNull()?.message
        // Each case breaks one rule: refunds is not an offered type, 0.005 has three decimals,
        // GOLD is not a payment mode, UPI needs a reference, a manual credit needs a correction,
        // and "soon" is not a date.
        assertEquals("Select a transaction.", message("refunds", "10"))
        assertEquals("Enter an amount of at least ₹0.01 with up to two decimal places.", message("advance-receipts", "0.005"))
        assertEquals("Select a payment mode.", message("advance-receipts", "10", payment = "GOLD"))
        assertEquals("Enter a reference number (up to 100 characters).", message("advance-receipts", "10", payment = "UPI"))
        assertEquals("Select the original payment correction.", message("manual-credits", "10", invoice = "i", reference = "INV", due = "2026-01-01"))
        assertEquals("Select a valid due date.", message("account-receivables", "10", reference = "INV", due = "soon"))
        val body = customerReceiptBody("r", "account-receivables", "12.50", "CASH", "", "INV-1", " Reason ", "2026-01-01", "CASH_RETURNED")
        // For an account receivable the payment mode is forced to ACCOUNT_ADJUSTMENT, and the
        // given correction is dropped to null.
        assertEquals("ACCOUNT_ADJUSTMENT", body.getString("paymentMode"))
        assertTrue(body.isNull("correctionMode"))

        val row = JSONObject().put("fullName", "Meera Nair").put("phone", "+91 98200 11001").put("customerCode", "CUS-0001").put("city", "Mumbai")
        // A blank query scores 10, an exact full name 1, a code prefix 2, terms spread over name
        // and city 5, and a name one letter off 5. -1 means no match: for "mee pune", pune is
        // found nowhere, and "nir" also scores -1 although it is one letter short of "nair".
        assertEquals(10, customerSearchScore(row, " "))
        assertEquals(1, customerSearchScore(row, "meera nair"))
        assertEquals(2, customerSearchScore(row, "cus-00"))
        assertEquals(5, customerSearchScore(row, "nair mumbai"))
        assertEquals(5, customerSearchScore(row, "meena"))
        assertEquals(-1, customerSearchScore(row, "mee pune"))
        assertEquals(-1, customerSearchScore(row, "nir"))
    }
}
