/*
 * Covers the Inventory module in two ways: UI tests that browse batches and receipts, search,
 * export, receive stock, resume drafts, and block or correct a batch through ErpAppRule, and plain
 * tests of receiptLineBody and receiptBody, which turn the receipt editor's field maps into a
 * request body or throw with the message the editor shows. UI tests check outcomes in ErpStub's
 * rows as well as on screen. The pending-receipt test seeds the checkout_journal preferences
 * before the app starts, so the screen picks that journal up when it opens.
 */
package com.renvedex.erp.android

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.core.app.ApplicationProvider
import com.renvedex.erp.android.screens.receiptBody
import com.renvedex.erp.android.screens.receiptLineBody
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ErpStub

// The batch reason dialog is a platform-width AlertDialog holding a text field: on a screen wider
// than the platform's preferred dialog width (320dp) the host keeps measuring it at two widths and
// never goes idle, so the tests run on a 320dp-wide screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h1800dp")
class InventoryTest {
    @get:Rule val app = ErpAppRule()

    private fun openInventory() {
        app.signIn()
        app.openModule("Operations", "Inventory")
        // The count line shows once the batch list has loaded; with no filter all three batches
        // are listed.
        app.waitFor("Showing 1\u20133 of 3 batches")
    }

    /**
     * The returned object is read again after actions, as in the pending-receipt test, so changes
     * the app makes show up in it.
     */
    private fun batch(code: String) = ErpStub.rows("stockBatches").first { it.optString("internalBatchCode") == code }
    private fun supplierId(name: String) = ErpStub.rows("suppliers").first { it.optString("name") == name }.getString("id")

    /**
     * Clears the field first so the new text replaces the old value instead of being added to it.
     */
    private fun replace(label: String, value: String) {
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        app.type(label, value)
    }

    @Test
    fun browseBatchesAndReceiptsWithTheSummaryTiles() {
        openInventory()
        assertTrue(app.has("Batch inventory details") && app.has("65") && app.has("Basmati Rice 5 kg") && app.has("Sunflower Oil 1 L"))
        app.click("Active batches")
        app.waitFor("Showing 1\u20132 of 2 batches")
        assertFalse("the exhausted batch is not active", app.has("Sunflower Oil 1 L"))
        app.click("Clear active-batches filter")
        app.waitFor("Showing 1\u20133 of 3 batches")
        app.click("Receipts")
        app.waitFor("Accepted goods receipts")
        app.waitFor("Showing 1\u20132 of 2 receipts")
        // Only two receipts are listed, and GRN-MAIN-0042 is not among them.
        assertTrue(app.has("GRN-MAIN-0041") && app.has("GRN-MAIN-0040") && !app.has("GRN-MAIN-0042"))
        // Index 0 opens the first receipt, since every row has a View details button.
        app.compose.onAllNodes(hasText("View details"))[0].performClick()
        app.waitFor("Historical values reconstructed from the current batch record.")
        assertTrue(app.has("Sunflower Oil 1 L"))
    }

    @Test
    fun searchByTypedAndScannedBarcode() {
        openInventory()
        app.type("Search SKU, product, variant or batch", "8901234567890")
        app.waitFor("Showing 1\u20131 of 1 batches")
        assertTrue(app.has("Basmati Rice 5 kg") && !app.has("Cotton T-Shirt"))
        app.compose.onNode(hasContentDescription("Clear search text")).performClick()
        app.waitFor("Showing 1\u20133 of 3 batches")
        // Declaring a camera feature on Robolectric's shadow package manager lets the scan path
        // run in the test.
        shadowOf(ApplicationProvider.getApplicationContext<Context>().packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        app.compose.onNode(hasContentDescription("Scan barcode")).performClick()
        app.waitFor("Stock barcodes")
        // Picking a barcode from the list resolves it to its SKU and searches for that SKU, as the
        // message shows.
        app.click("8901234567890")
        app.waitFor("Receipt search for SKU RICE-5KG (barcode 8901234567890)")
        app.waitFor("Showing 1\u20131 of 1 batches")
        assertTrue(app.has("RICE-5KG") && !app.has("Cotton T-Shirt"))
    }

    @Test
    fun exportTheCurrentPageAsCsv() {
        openInventory()
        val target = Uri.parse("content://exports/batch-inventory-page-1.csv")
        val file = ByteArrayOutputStream()
        // Registering an output stream for the target URI captures what the app writes there, so
        // the CSV can be read back.
        app.scenario!!.onActivity { shadowOf(it.contentResolver).registerOutputStream(target, file) }
        app.click("Export CSV")
        // The picker is answered with the target URI; the request the app sent carries the
        // suggested file name in EXTRA_TITLE.
        assertEquals("batch-inventory-page-1.csv", app.answerPicker(Intent().setData(target)).getStringExtra(Intent.EXTRA_TITLE))
        app.waitFor("CSV exported.")
        // Split on CRLF, four pieces are the header and the three batches on the page, so no line
        // break follows the last row.
        val lines = file.toString(Charsets.UTF_8).split("\r\n")
        assertEquals(4, lines.size)
        // The file starts with a UTF-8 byte order mark and its fields are double-quoted.
        assertTrue(lines[0].startsWith("\uFEFF\"SKU\",\"Product\",\"Variant\",\"Internal batch\""))
        assertTrue(lines[1].startsWith("\"RICE-5KG\",\"Basmati Rice 5 kg\""))
    }

    @Test
    fun receiveStockInTheEditorAndPostIt() {
        openInventory()
        app.click("Receive stock")
        app.waitFor("New receipt")
        // Posting an empty receipt checks the header first, so the supplier message comes before
        // any line error.
        app.click("Post receipt")
        app.waitFor("Select a supplier.")
        app.click("Select supplier")
        app.click("Konkan Agro Foods \u00b7 SUP-001")
        app.type("Product / SKU", "oil")
        app.click("Find")
        app.click("Sunflower Oil 1 L", substring = true)
        // Choosing the SKU loads its options, shown by the tax profile line.
        app.waitFor("Tax profile: GST 5%")
        app.click("Post receipt")
        // With the SKU chosen but no quantity, the line is refused and the message carries its
        // 1-based line number.
        app.waitFor("Receipt line 1: Received quantity must be positive, with at most 4 decimal places.")
        app.type("Received quantity", "12")
        app.type("Supplier batch number", "SO-77")
        // A date in the past is entered to reach the expiry check; it is replaced below with one
        // 20 days ahead.
        app.type("Expires on (YYYY-MM-DD)", "2020-01-01")
        app.click("Select mrp tier \u25be")
        app.click("MRP", substring = true)
        app.type("Purchase cost", "140")
        app.click("Post receipt")
        app.waitFor("Receipt line 1: Expired stock cannot be accepted.")
        replace("Expires on (YYYY-MM-DD)", LocalDate.now().plusDays(20).toString())
        app.click("Post receipt")
        // Post receipt asks for confirmation before the receipt is posted.
        app.click("Confirm & post")
        app.waitFor("Receipt GRN-MAIN-0043 posted.")
        // The new batch is the last row added, and its available quantity equals the 12 received.
        val received = ErpStub.rows("stockBatches").last()
        assertEquals(12, received.getInt("availableQuantity"))
        assertEquals("SO-77", received.getString("supplierBatchNumber"))
        assertEquals("GRN-MAIN-0043", ErpStub.rows("tradePurchases").last().getString("receiptNumber"))
    }

    @Test
    fun savedDraftsAndThePendingReceipt() {
        // A post whose answer never came back is in the journal when the app starts.
        val tee = batch("B-TEE-M-01")
        // The journal value is the request body a retry sends again, with its own requestId, and
        // it adds 5 units to the existing batch.
        val body = JSONObject().put("requestId", "pending-1").put("supplierId", supplierId("Sahyadri Oils")).put("supplierInvoiceNumber", "SO/1")
            .put("externalPoReference", JSONObject.NULL).put("notes", JSONObject.NULL)
            .put("lines", JSONArray().put(JSONObject().put("skuId", tee.getString("skuId")).put("quantity", 5).put("existingBatchId", tee.getString("id"))))
        // commit writes synchronously, so the entry is stored before the activity starts; the key
        // joins the record kind, the server and two ids with a bar.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("checkout_journal", Context.MODE_PRIVATE).edit()
            .putString("goods-receipt|https://backoffice.example|51000000-0000-4000-8000-000000000001|a1000000-0000-4000-8000-000000000001", body.toString()).commit()
        openInventory()
        app.waitFor("Resolve pending stock receipt")
        // While a receipt is pending, starting a new one is disabled.
        app.compose.onNode(hasText("Receive stock") and hasClickAction()).assertIsNotEnabled()
        app.click("Resolve pending stock receipt")
        app.click("Retry same receipt")
        app.waitFor("Receipt GRN-MAIN-0043 posted.")
        // The 5 journal units landed in the existing batch, bringing it to 30, which means it held
        // 25 before.
        assertEquals(30, tee.getInt("availableQuantity"))
        assertFalse(app.has("Resolve pending stock receipt"))

        app.click("Receive stock")
        app.click("Select supplier")
        app.click("Konkan Agro Foods \u00b7 SUP-001")
        app.type("Supplier invoice", "KAF/77")
        // Save and close keeps the unfinished receipt as a draft, and the count appears in the
        // button label.
        app.click("Save and close")
        app.waitFor("Saved drafts (1)")
        app.click("Saved drafts (1)")
        app.waitFor("Invoice: KAF/77")
        app.click("Resume")
        app.waitFor("Draft saved")
        assertTrue(app.has("KAF/77") && app.has("Konkan Agro Foods \u00b7 SUP-001"))
    }

    @Test
    fun blockUnblockAndCorrectPriceAndTax() {
        openInventory()
        // Opens the batch list whose first batch is B-RICE-01, the one the assertions read.
        app.click("View batches")
        app.click("Block")
        app.type("Reason", "Damp storage")
        app.click("Confirm")
        app.waitFor("Batch blocked from POS sale.")
        assertEquals("BLOCKED", batch("B-RICE-01").getString("status"))
        app.click("Unblock")
        app.type("Reason", "Checked dry")
        app.click("Confirm")
        app.waitFor("Batch unblocked.")
        assertEquals("ACTIVE", batch("B-RICE-01").getString("status"))
        app.click("Correct")
        app.waitFor("Correct price & tax")
        // The MRP field already holds a value, so it is replaced rather than typed after.
        replace("MRP", "700")
        app.click("Save correction")
        // Without a reason the correction is refused.
        app.waitFor("Enter a reason.")
        app.type("Reason", "Supplier price list")
        app.click("Save correction")
        app.waitFor("Batch price and tax corrected with audit evidence.")
        assertEquals("700", batch("B-RICE-01").get("mrp").toString())
        // Only MRP was changed, yet the stored selling price becomes 630.00, which is 90% of the
        // new 700.
        assertEquals("630.00", batch("B-RICE-01").get("sellingPrice").toString())
        // The list reloads after the correction; the test ends once it shows the new MRP.
        app.waitFor("700", substring = true)
    }

    /**
     * Builds one editor line: fields maps field names to text, and skuOptions by default holds one
     * option whose SKU is batch and expiry managed, which turns the batch number and expiry checks
     * on.
     */
    private fun line(vararg fields: Pair<String, String>, options: JSONArray? = JSONArray().put(JSONObject().put("sku", JSONObject().put("batchManaged", true).put("expiryManaged", true)))) =
        JSONObject().put("fields", JSONObject(fields.toMap())).put("skuOptions", options)

    /**
     * Returns the thrown exception's message, or null when the call succeeds, so a refusal is
     * compared by its text.
     */
    private fun refusal(block: () -> Any) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun receiptLineChecks() {
        // A fixed day keeps the expiry checks independent of the clock.
        val today = LocalDate.of(2026, 12, 13)
        // A complete new-batch line; each check below removes or changes one field so that exactly
        // one rule fails.
        val full = arrayOf("sku" to "s1", "quantity" to "2.5", "supplierBatch" to "L-1", "manufacturedOn" to "2026-11-01", "expiresOn" to "2026-12-13",
            "tax" to "t1", "priceTier" to "0", "mrp" to "100", "sellingPrice" to "90", "purchaseCost" to "70")
        fun without(key: String) = full.filter { it.first != key }.toTypedArray()
        // The replacement pair comes last, and toMap keeps the last value for a key.
        fun changed(key: String, value: String) = (without(key) + (key to value))
        assertEquals("Select a mapped product / SKU.", refusal { receiptLineBody(line(*without("sku")), today) })
        // Zero and five decimal places are both refused under one message: the quantity must be
        // positive with at most four decimals.
        assertEquals("Received quantity must be positive, with at most 4 decimal places.", refusal { receiptLineBody(line(*changed("quantity", "0")), today) })
        assertEquals("Received quantity must be positive, with at most 4 decimal places.", refusal { receiptLineBody(line(*changed("quantity", "1.00001")), today) })
        // The fields are complete, but with no SKU options loaded the batch and expiry rules can't
        // be known.
        assertEquals("Select the SKU again to load its current options.", refusal { receiptLineBody(line(*full, options = JSONArray()), today) })
        assertEquals("Supplier batch number is required for this SKU.", refusal { receiptLineBody(line(*without("supplierBatch")), today) })
        assertEquals("Expiry date is required for this SKU.", refusal { receiptLineBody(line(*without("expiresOn")), today) })
        // Expiry one day before today is refused, while full, which expires on today itself,
        // passes.
        assertEquals("Expired stock cannot be accepted.", refusal { receiptLineBody(line(*changed("expiresOn", "2026-12-12")), today) })
        // Today moves earlier here so the line is not refused as expired first; a manufacturing
        // date after expiry then trips its own rule.
        assertEquals("Expiry cannot be before manufacturing date.", refusal { receiptLineBody(line(*changed("manufacturedOn", "2026-12-14")), LocalDate.of(2026, 12, 1)) })
        assertEquals("This SKU needs a tax profile before posting.", refusal { receiptLineBody(line(*without("tax")), today) })
        assertEquals("Select a configured MRP tier.", refusal { receiptLineBody(line(*without("priceTier")), today) })
        // A selling price 0.01 above the MRP of 100 is refused.
        assertEquals("Selling price cannot exceed MRP.", refusal { receiptLineBody(line(*changed("sellingPrice", "100.01")), today) })
        val fresh = receiptLineBody(line(*full), today)
        // A new batch sends existingBatchId as JSON null and keeps the quantity as 2.5.
        assertTrue(fresh.isNull("existingBatchId") && fresh.getString("taxProfileId") == "t1" && fresh.get("quantity").toString() == "2.5")
        // Receiving into an existing batch sends only the SKU, quantity and batch.
        val existing = receiptLineBody(line("sku" to "s1", "quantity" to "3", "batch" to "b1", options = JSONArray()), today)
        assertEquals(setOf("skuId", "quantity", "existingBatchId"), existing.keySet())
    }

    @Test
    fun receiptChecksTheHeaderAndNumbersTheFailingLine() {
        // Builds a receipt payload with the given supplier and lines, a fixed invoice and an empty
        // PO.
        fun payload(supplier: String, lines: JSONArray) = JSONObject().put("supplierId", supplier).put("invoice", "A-1").put("po", "").put("lines", lines)
        // A supplier id of a single space is refused like an empty one.
        assertEquals("Select a supplier.", refusal { receiptBody(payload(" ", JSONArray().put(line())), "r1") })
        // Zero lines falls outside the 1 to 200 range.
        assertEquals("A receipt needs 1 to 200 lines.", refusal { receiptBody(payload("sup", JSONArray()), "r1") })
        // 101 characters exceeds the PO limit; the line here is incomplete, so the header is
        // checked before the lines.
        assertEquals("PO reference is too long.", refusal { receiptBody(payload("sup", JSONArray().put(line())).put("po", "P".repeat(101)), "r1") })
        val good = line("sku" to "s1", "quantity" to "1", "batch" to "b1")
        // The first line passes, so the message names the second line, counted from 1.
        assertEquals("Receipt line 2: Select a mapped product / SKU.", refusal { receiptBody(payload("sup", JSONArray().put(good).put(line())), "r1") })
        val body = receiptBody(payload("sup", JSONArray().put(good)), "r1")
        assertEquals("r1", body.getString("requestId"))
        // The invoice goes out as supplierInvoiceNumber, while an empty PO and missing notes both
        // go out as JSON null.
        assertTrue(body.getString("supplierInvoiceNumber") == "A-1" && body.isNull("externalPoReference") && body.isNull("notes"))
    }
}
