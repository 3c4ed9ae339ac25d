/*
 * Drives the Barcodes screen under Robolectric through ErpAppRule and checks the stub backend's
 * rows after each action. It covers mapping, editing, deactivating, the unknown-barcode queue, the
 * scanner fallback and duplicate refusal. One test calls the body builders directly to check their
 * validation messages. The tall screen qualifier gives the lists more room.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import com.renvedex.erp.android.screens.barcodeMappingBody
import com.renvedex.erp.android.screens.unknownBarcodeBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.ErpStub

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2400dp")
class BarcodesTest {
    /**
     * The app rule runs only through the chain below, which makes it the outer rule around the
     * screen-dump rule.
     */
    val app = ErpAppRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(app).around(app.screenDump())

    /**
     * Returns the first stub row whose barcodeValue equals the value exactly, or null. The tests
     * turn null into a failure with !!.
     */
    private fun mapping(value: String) = ErpStub.rows("barcodeMappings").firstOrNull { it.optString("barcodeValue") == value }

    /** Finds a SKU by text and picks its batch in the open map dialog. */
    private fun pickSkuAndBatch(search: String, skuCode: String, batch: String) {
        // The order is required: the search must list the SKU before it can be clicked, and the
        // batch menu must be open before a batch can be picked.
        app.type("Search sellable SKU", search)
        app.click(skuCode)
        app.click("Select actual batch ▾")
        // substring matching is used because the batch option's text holds more than the batch
        // code.
        app.click(batch, substring = true)
    }

    @Test
    fun findASkuAndBatchAndMapABarcode() {
        app.openAs("Barcodes")
        app.waitFor("8901234567890")
        app.click("Map barcode")
        pickSkuAndBatch("shirt", "TSHIRT-M", "B-TEE-M-01")
        // The value is typed with spaces around it, yet the exact lookup below finds it, which
        // shows the value was stored trimmed.
        app.type("Barcode value", " 8905555000011 ")
        app.click("Save mapping")
        app.waitFor("8905555000011")
        val saved = mapping("8905555000011")!!
        assertEquals("a7800000-0000-4000-8000-000000000002", saved.getString("skuId"))
        assertEquals("a7900000-0000-4000-8000-000000000002", saved.getString("batchId"))
        // No quantity or primary flag is entered in this flow, so these assertions check the
        // defaults the save sends.
        assertTrue(saved.getBoolean("primaryBarcode") && saved.getString("conversionQuantity") == "1")
    }

    @Test
    fun editAndDeactivateAMapping() {
        app.openAs("Barcodes")
        app.click("Edit")
        app.waitFor("Edit barcode")
        app.retype("Base quantity", "6")
        app.clickLast("Save")
        // Waits for the dialog to close before reading the stub, so the save has gone through.
        app.compose.waitUntil(15_000) { !app.has("Edit barcode") }
        assertEquals("6", mapping("8901234567890")!!.getString("conversionQuantity"))
        // Checking the screen after the store confirms the list refreshed to show the new
        // quantity.
        app.waitFor("6")
        app.click("Deactivate")
        app.waitFor("Deactivate barcode")
        // The row's button and the dialog's button share this label. clickLast picks the last
        // match.
        app.clickLast("Deactivate")
        app.waitFor("Inactive")
        assertFalse(mapping("8901234567890")!!.getBoolean("active"))
    }

    @Test
    fun unknownQueueResolveReportAndDismiss() {
        app.openAs("Barcodes")
        app.click("Unknown queue")
        app.waitFor("8909876543210")
        // The unknown entry shows its scan source and a count.
        assertTrue(app.has("POS SCAN") && app.has("3"))
        app.click("Resolve")
        app.waitFor("Resolve unknown barcode")
        pickSkuAndBatch("rice", "RICE-5KG", "B-RICE-01")
        app.click("Resolve and map")
        app.waitFor("No unknown barcodes need review.")
        // single() also asserts that the stub held exactly one unknown barcode at this point.
        assertEquals("RESOLVED", ErpStub.rows("unknownBarcodes").single().getString("status"))
        assertEquals("a7800000-0000-4000-8000-000000000001", mapping("8909876543210")!!.getString("skuId"))

        app.click("Report unknown")
        app.type("Barcode value", "4006381333931")
        app.click("Report")
        app.waitFor("4006381333931")
        app.click("Dismiss")
        app.waitFor("Dismiss unknown barcode")
        app.type("Note (optional)", "Test label")
        app.clickLast("Dismiss")
        app.waitFor("No unknown barcodes need review.")
        val dismissed = ErpStub.rows("unknownBarcodes").first { it.getString("barcodeValue") == "4006381333931" }
        // Comparing a pair reports both status and notes in one failure message.
        assertEquals("DISMISSED" to "Test label", dismissed.getString("status") to dismissed.getString("notes"))
    }

    @Test
    fun scanFailsWithoutPlayServicesAndTypingTheCodeSearches() {
        // Adds a second mapping so the search below can show it being filtered out.
        ErpStub.insert("barcodeMappings", org.json.JSONObject().put("skuId", "a7800000-0000-4000-8000-000000000004").put("batchId", "a7900000-0000-4000-8000-000000000003")
            .put("barcodeValue", "8900000000017").put("barcodeType", "EAN_13").put("conversionQuantity", "1").put("primaryBarcode", true).put("active", true))
        app.openAs("Barcodes")
        app.waitFor("8900000000017")
        app.compose.onNode(hasContentDescription("Scan barcode to search mappings or unknown queue")).performClick()
        // Robolectric has no Play Services, so the scanner cannot open. Either of the two failure
        // messages is accepted.
        app.compose.waitUntil(15_000) { app.has("Unable to open scanner.", substring = true) || app.has("Scanner unavailable.", substring = true) }
        app.type("Barcode, SKU or product", "8901234567890")
        app.waitFor("RICE-5KG", substring = true)
        // Typing the code narrows the list: the RICE mapping stays and the inserted mapping
        // disappears.
        app.compose.waitUntil(15_000) { !app.has("8900000000017") }
    }

    @Test
    fun aBarcodeMapsOnceAndTheStoreRefusesASecondMapping() {
        app.openAs("Barcodes")
        app.click("Map barcode")
        pickSkuAndBatch("shirt", "TSHIRT-M", "B-TEE-M-01")
        app.type("Barcode value", "8901234567890")
        app.click("Save mapping")
        app.waitFor("Barcode 8901234567890 is already mapped to an active SKU.")
        // The count staying at one shows the refused save added no row.
        assertEquals(1, ErpStub.rows("barcodeMappings").size)
    }

    @Test
    fun mappingAndReportRules() {
        // Gives the thrown message, or null when the call succeeds, so a check that should fail
        // but passes shows up as null.
        fun failure(block: () -> Unit) = runCatching(block).exceptionOrNull()?.message
        assertEquals("Select a sellable SKU.", failure { barcodeMappingBody("", "b", "1", "EAN_13", "1", true) })
        assertEquals("Select an actual batch.", failure { barcodeMappingBody("s", "", "1", "EAN_13", "1", true) })
        assertEquals("Enter a barcode of up to 80 characters.", failure { barcodeMappingBody("s", "b", "9".repeat(81), "EAN_13", "1", true) })
        assertEquals("Select a barcode format.", failure { barcodeMappingBody("s", "b", "1", "EAN-13", "1", true) })
        // 0.00005 is below the 0.0001 minimum and has five decimal places, so it is refused.
        assertEquals("Base quantity must be at least 0.0001 with up to 4 decimal places.", failure { barcodeMappingBody("s", "b", "1", "QR", "0.00005", true) })
        // The barcode " 1 " and the quantity "1.50000" are accepted with primary set to false, and
        // the quantity is kept exactly as given.
        assertEquals("1.50000", barcodeMappingBody("s", "b", " 1 ", "QR", "1.50000", false).getString("conversionQuantity"))
        // A blank scan source is refused.
        assertEquals("Enter the scan source (maximum 40 characters).", failure { unknownBarcodeBody("1", " ") })
        assertEquals("MANUAL", unknownBarcodeBody(" 1 ", "MANUAL").getString("sourceContext"))
    }
}
