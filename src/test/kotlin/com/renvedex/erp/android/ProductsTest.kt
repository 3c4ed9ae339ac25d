/*
 * Tests the Products catalogue screen end to end against rows kept in ErpStub: paging and search,
 * CSV export, creating and editing products with newly added brands and manufacturers, save
 * checks, images, SKUs, store pricing, soft delete and a clerk's read-only view. Top-level
 * ErpAppRule extensions wrap repeated steps: openAs signs in and opens an Operations module,
 * clickLast picks the topmost dialog's button, retype replaces a field's text and answerPicker
 * completes a document request. Most tests check both the screen text and the rows the stub
 * stored. PickedFiles is registered as a content provider so picked URIs get a type, and a few
 * tests call the screen's body and CSV builders directly.
 */
package com.renvedex.erp.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import com.renvedex.erp.android.screens.productCsvCell
import com.renvedex.erp.android.screens.productRate
import com.renvedex.erp.android.screens.skuBody
import com.renvedex.erp.android.screens.storePriceBody
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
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
import org.robolectric.shadows.ShadowContentResolver
import stubs.ErpStub

/** Steps the products and barcodes tests share. */
internal fun ErpAppRule.openAs(title: String, username: String = "admin", password: String = "admin123") {
    signIn(username, password)
    // Waiting for Sign out keeps openModule from running before the signed-in screen is up.
    waitFor("Sign out")
    openModule("Operations", title)
}

/** Clicks the last enabled node with this text: the one in the dialog on top. */
internal fun ErpAppRule.clickLast(text: String) {
    val target = hasText(text) and hasClickAction() and isEnabled()
    // Waits up to 15 seconds for a match; with one match, the last node is also the only one.
    compose.waitUntil(15_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
    val nodes = compose.onAllNodes(target)
    // Indexing by the count minus one takes the node that comes last in the tree.
    nodes[nodes.fetchSemanticsNodes().size - 1].performClick()
}

/** Replaces the text of the field with this label. */
internal fun ErpAppRule.retype(label: String, value: String) {
    waitFor(label)
    // Takes the first editable node that matches the label, and clearing it first keeps the new
    // value from joining the old one.
    val field = compose.onAllNodes(hasSetTextAction() and hasText(label))[0]
    field.performTextClearance()
    field.performTextInput(value)
}

/** Answers the document picker or file creator the screen started, as the user's choice would; gives its request. */
internal fun ErpAppRule.answerPicker(data: Intent): Intent {
    // peekNextStartedActivityForResult only looks, so the request is still there when the next
    // block takes it with nextStartedActivityForResult.
    compose.waitUntil(15_000) { var started = false; scenario!!.onActivity { started = shadowOf(it).peekNextStartedActivityForResult() != null }; started }
    lateinit var asked: Intent
    scenario!!.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the given intent as the user's pick, then hands back the
        // original request so a test can check its action or extras.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
        asked = request.intent
    }
    return asked
}

/** On a failure, prints what the screen showed. */
internal fun ErpAppRule.screenDump(): org.junit.rules.TestWatcher = object : org.junit.rules.TestWatcher() {
    override fun failed(e: Throwable?, description: org.junit.runner.Description?) {
        // runCatching stops an error while printing from replacing the test's own failure; each
        // root is printed, so popups with their own root show up too.
        runCatching { println("SCREEN:"); compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().indices.forEach { println(compose.onAllNodes(androidx.compose.ui.test.isRoot())[it].printToString()) } }
    }
}

/** Gives picked files a type, as a document provider does. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true
    /**
     * Only the path's ending decides: .png gives image/png and anything else plain text, while the
     * other methods answer null or zero.
     */
    override fun getType(uri: Uri) = if (uri.path.orEmpty().endsWith(".png")) "image/png" else "text/plain"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

// A tall screen keeps the whole list composed, as a tablet shows it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h2400dp")
class ProductsTest {
    /**
     * Not annotated as a rule itself, because the chain below applies it, so it is set up once.
     */
    val app = ErpAppRule()
    /**
     * The app rule is outermost, so screenDump's failed hook runs while the screen still exists.
     */
    @get:Rule val rules: org.junit.rules.RuleChain = org.junit.rules.RuleChain.outerRule(app).around(app.screenDump())

    /**
     * Returns the first stored row whose key, read as a string, equals the value, or null when
     * none does.
     */
    private fun stored(name: String, key: String, value: String) = ErpStub.rows(name).firstOrNull { it.optString(key) == value }

    @Test
    fun listPagesSearchesAndExportsTheCatalogue() {
        // Eleven more products make a second page of ten.
        (1..11).forEach { n ->
            ErpStub.insert("products", JSONObject().put("businessCode", "RDX").put("productCode", "PRD-1%04d".format(n)).put("productName", "Zeta Soap %02d".format(n)).put("active", true)
                .put("brandId", "a7200000-0000-4000-8000-000000000001").put("manufacturerId", "a7300000-0000-4000-8000-000000000001"))
        }
        // With three seeded products and eleven inserted, the catalogue holds 14, so page one
        // shows 1–10 and the next page 11–14; the inserted codes run from PRD-10001 to PRD-10011.
        app.openAs("Products")
        app.waitFor("Basmati Rice 5 kg")
        app.waitFor("RICE-5KG - Base SKU", substring = true)
        assertTrue(app.has("TSHIRT-M - Medium", substring = true) && app.has("14") && app.has("Showing 1–10 of 14 products"))
        // The > button moves to the next page.
        app.click(">")
        app.waitFor("Showing 11–14 of 14 products")
        assertTrue(app.has("Zeta Soap 11") && !app.has("Basmati Rice 5 kg"))
        // The search leaves one row and returns to page one, as the 1–1 text shows.
        app.type("Catalog search", "oil")
        app.waitFor("Sunflower Oil 1 L")
        app.waitFor("Showing 1–1 of 1 products")

        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://picked.files/product-master.csv")
        // Registered before the click, so the export's write to the chosen URI lands in saved.
        app.scenario!!.onActivity { shadowOf(it.contentResolver).registerOutputStream(target, saved) }
        app.click("Export CSV")
        app.answerPicker(Intent().setData(target))
        app.waitFor("Product export saved.")
        // The file starts with a byte order mark and uses CRLF line ends, and both are removed
        // before comparing.
        val lines = saved.toString(Charsets.UTF_8).removePrefix("\uFEFF").split("\r\n")
        // Every cell is quoted, headers included.
        assertEquals("\"Product code\",\"Product name\",\"Category\",\"Brand\",\"SKUs\",\"Created by\",\"Created at\",\"Modified by\",\"Last modified\"", lines[0])
        assertEquals("\"PRD-00003\",\"Sunflower Oil 1 L\",\"Groceries\",\"Annapurna\",\"OIL-1L - Base SKU\",\"Asha Admin\",\"2025-02-03T10:00:00Z\",\"Asha Admin\",\"2025-02-03T10:00:00Z\"", lines[1])
    }

    @Test
    fun createAProductAddingItsReferencesThenEditIt() {
        app.openAs("Products")
        app.click("Add product")
        app.type("Product name", "Masala Tea 250 g")
        app.click("Select category")
        // Picker options read as name · code.
        app.click("Groceries · GROC")
        app.click("Select brand")
        app.type("Search", "Chaiwala")
        // When the search finds no brand, the list offers to add the typed name, which opens the
        // Add brand dialog.
        app.click("Add \"Chaiwala\"")
        app.waitFor("Add brand")
        // clickLast takes the dialog's Save, not the product form's Save beneath it.
        app.clickLast("Save")
        app.click("Select manufacturer")
        app.type("Search", "Chaiwala Estates")
        app.click("Add \"Chaiwala Estates\"")
        app.waitFor("Add manufacturer")
        app.clickLast("Save")
        // The new manufacturer is selected with a code made from its name, CHAIWALA-ESTATES.
        app.waitFor("Chaiwala Estates · CHAIWALA-ESTATES")
        app.click("Select base unit")
        app.click("Piece · PCS")
        app.click("Select tax profile")
        app.click("GST 5% · GST5")
        app.type("Cost price (purchase rate)", "100")
        app.type("MRP", "150")
        app.clickLast("Save")
        app.waitFor("Product saved.")
        app.waitFor("Masala Tea 250 g")
        // The stored product must point at the brand and manufacturer rows added from the dialogs.
        val created = stored("products", "productName", "Masala Tea 250 g")!!
        assertEquals(stored("brands", "name", "Chaiwala")!!.getString("id"), created.getString("brandId"))
        assertEquals(stored("manufacturers", "name", "Chaiwala Estates")!!.getString("id"), created.getString("manufacturerId"))
        // With MRP 150 and no discount entered, the selling price is stored as 150.00, at two
        // decimals.
        assertEquals("150.00", stored("productSkus", "productId", created.getString("id"))!!.get("sellingPrice").toString())

        // A single match means the only Edit button belongs to the new product.
        app.type("Catalog search", "masala")
        app.waitFor("Showing 1–1 of 1 products")
        app.click("Edit")
        app.retype("Product name", "Masala Tea 500 g")
        app.clickLast("Save")
        app.waitFor("Masala Tea 500 g")
        // The row is looked up by the created id, so the rename must have changed that same row.
        assertEquals("Masala Tea 500 g", ErpStub.find("products", created.getString("id"))!!.getString("productName"))
    }

    @Test
    fun productChecksStopTheSave() {
        app.openAs("Products")
        app.click("Add product")
        app.waitFor("Select category")
        // Checks stop at the first failure, in this order: name, then brand and manufacturer
        // together, then base unit and tax profile.
        app.clickLast("Save")
        app.waitFor("Enter a product name.")
        app.type("Product name", "Ginger Tea")
        // Waiting for the typed text keeps the next Save from running before the field holds it.
        app.waitFor("Ginger Tea")
        app.clickLast("Save")
        app.waitFor("Select or add both brand and manufacturer.")
        app.click("Select brand")
        app.click("Annapurna · ANNA")
        app.clickLast("Save")
        app.waitFor("Select base unit and tax profile.")
        // None of the refused saves stored a product.
        assertTrue(stored("products", "productName", "Ginger Tea") == null)
    }

    @Test
    fun productImagesUploadPrimaryRemoveAndWebImport() {
        val picked = Uri.parse("content://picked.files/tea.png")
        app.openAs("Products")
        app.scenario!!.onActivity {
            // Registering the provider lets getType answer for picked.files URIs, and the
            // registered input stream supplies the bytes the upload reads.
            ShadowContentResolver.registerProviderInternal("picked.files", PickedFiles())
            shadowOf(it.contentResolver).registerInputStream(picked, ByteArrayInputStream(byteArrayOf(-119, 80, 78, 71, 1, 2, 3)))
        }
        app.type("Catalog search", "cotton")
        app.waitFor("Showing 1–1 of 1 products")
        app.click("Edit")
        app.click("Select images")
        // The picker returns the registered URI as the chosen image.
        app.answerPicker(Intent().setData(picked))
        app.waitFor("Selected image 1")
        app.clickLast("Save")
        app.waitFor("Product saved.")
        // The seeded cotton product, which is the only search match.
        val productId = "a7700000-0000-4000-8000-000000000002"
        // Exactly one image row is stored for it after the save.
        assertEquals(1, ErpStub.rows("productImages").count { it.getString("productId") == productId })

        app.click("Edit")
        app.click("Add web image")
        app.retype("Search web images", "cotton t-shirt")
        app.click("Search web")
        app.waitFor("Plain cotton t-shirt")
        app.click("Select")
        app.click("Import selected")
        app.waitFor("Gallery")
        // The gallery already labels one image Primary before the imported web image is promoted.
        assertTrue(app.has("Primary"))
        app.click("Make primary")
        // Polls the stub until the image imported from the web search is stored as primary.
        compose { ErpStub.rows("productImages").any { it.optString("sourceUrl") == "https://images.example/cotton-tee" && it.optBoolean("primary") } }
        app.click("Remove")
        app.clickLast("Confirm")
        // The upload and the import made two rows, and removing one leaves one.
        compose { ErpStub.rows("productImages").count { it.getString("productId") == productId } == 1 }
    }

    @Test
    fun skusAddEditDeactivateReactivatePriceAndRemoveAProduct() {
        app.openAs("Products")
        app.type("Catalog search", "oil")
        app.waitFor("Showing 1–1 of 1 products")
        // Deleting from the list only marks the product inactive, as the active check below shows,
        // and the product then drops out of the search results.
        app.click("Delete")
        app.waitFor("Delete product")
        app.clickLast("Confirm")
        app.waitFor("Product removed from active catalogue.")
        app.waitFor("No products found.")
        assertFalse(ErpStub.find("products", "a7700000-0000-4000-8000-000000000003")!!.getBoolean("active"))

        // retype replaces the oil search text instead of adding to it.
        app.retype("Catalog search", "cotton")
        app.waitFor("Showing 1–1 of 1 products")
        app.click("Edit")
        app.click("Add SKU")
        app.type("Variant / pack name", "Small")
        app.click("Select base unit")
        app.click("Piece · PCS")
        app.click("Select tax profile")
        app.click("GST 12% · GST12")
        app.type("Cost price (purchase rate)", "240")
        app.type("MRP", "480")
        app.click("Save SKU")
        app.waitFor("SKU saved.")
        val small = stored("productSkus", "variantName", "Small")!!
        // The new SKU belongs to the cotton product being edited.
        assertEquals("a7700000-0000-4000-8000-000000000002", small.getString("productId"))

        // The first Deactivate acts on the SKU checked below, the one listed first in the editor.
        app.click("Deactivate")
        app.clickLast("Confirm")
        app.waitFor("SKU deactivated.")
        assertFalse(ErpStub.find("productSkus", "a7800000-0000-4000-8000-000000000002")!!.getBoolean("active"))
        app.click("Reactivate")
        app.clickLast("Confirm")
        // Matched as a substring because the message holds more text.
        app.waitFor("SKU reactivated.", substring = true)
        assertTrue(ErpStub.find("productSkus", "a7800000-0000-4000-8000-000000000002")!!.getBoolean("active"))

        app.click("Manage pricing")
        app.waitFor("Store pricing · TSHIRT-M")
        app.waitFor("Main Street Store · MAIN")
        app.click("Add tier")
        // Add tier appends a row, so the last MRP field belongs to the new tier, and 549 goes
        // there.
        app.compose.onAllNodes(hasSetTextAction() and hasText("MRP")).let { it[it.fetchSemanticsNodes().size - 1].performTextInput("549") }
        app.click("Save store pricing")
        app.waitFor("Store pricing saved.")
        // single fails unless exactly one pricing row was stored.
        val pricing = ErpStub.rows("storeSkuPricing").single()
        // Tiers keep form order: the existing 499 tier first, then the added 549.
        assertEquals(listOf("499", "549"), (0 until 2).map { pricing.getJSONArray("tiers").getJSONObject(it).get("mrp").toString() })

        // The list row's Edit comes first, then one per SKU in the editor, TSHIRT-M first.
        app.compose.onAllNodes(hasText("Edit") and hasClickAction())[1].performClick()
        app.waitFor("Edit TSHIRT-M")
        app.retype("Variant / pack name", "Medium fit")
        app.click("Save SKU")
        app.waitFor("SKU saved.")
        // The rename lands on the same SKU id that was deactivated and reactivated above.
        assertEquals("Medium fit", ErpStub.find("productSkus", "a7800000-0000-4000-8000-000000000002")!!.getString("variantName"))

    }

    @Test
    fun skuAndStorePricingRules() {
        val sku = mapOf("unitId" to "u", "taxProfileId" to "t", "costPrice" to "100", "mrp" to "199.99", "discountPercent" to "12.5")
        // The selling price is the MRP less the discount: 199.99 × (1 − 0.125) = 174.99125,
        // expected as 174.99.
        assertEquals(BigDecimal("174.99"), skuBody(sku, false, true).get("sellingPrice"))
        // Each case overrides one field of the valid map and must fail with its own message, so
        // each rule is tested alone.
        for ((change, message) in listOf(
            mapOf("unitId" to "") to "Select base unit and tax profile.",
            mapOf("costPrice" to "-1") to "Enter a non-negative cost price.",
            mapOf("hsnCode" to "12345") to "HSN must contain 4, 6 or 8 digits.",
            mapOf("mrp" to "x") to "Enter a valid MRP.",
            mapOf("discountPercent" to "101") to "Discount must be between 0 and 100%.",
            mapOf("rewardRateOverride" to "101") to "Enter a valid reward override from 0 to 100%.",
        )) assertEquals(message, runCatching { skuBody(sku + change, false, false) }.exceptionOrNull()?.message)
        // productRate with "10" and "100" is expected to give 0.00, at two decimals.
        assertEquals(BigDecimal("0.00"), productRate("10", "100"))
        val body = storePriceBody(true, "", listOf("100" to "0", "120" to "5"))
        // A blank sale limit is sent as JSON null.
        assertEquals(JSONObject.NULL, body.get("maximumSaleQuantity"))
        assertEquals(2, (body.get("tiers") as JSONArray).length())
        // A limit of 0 is refused, so only a positive or blank limit passes.
        assertEquals("Sale limit must be positive, or blank for unlimited.", runCatching { storePriceBody(true, "0", listOf("1" to "0")) }.exceptionOrNull()?.message)
        assertEquals("Add at least one MRP tier.", runCatching { storePriceBody(true, "", emptyList()) }.exceptionOrNull()?.message)
        // 100 and 100.001 count as the same tier, so tiers are not compared by their raw text.
        assertEquals("Each MRP tier must be unique.", runCatching { storePriceBody(true, "", listOf("100" to "0", "100.001" to "5")) }.exceptionOrNull()?.message)
    }

    @Test
    fun csvCellsAreQuotedAndFormulasNeutralised() {
        // Every cell is quoted, and quotes inside it are doubled.
        assertEquals("\"a \"\"b\"\"\"", productCsvCell("a \"b\""))
        // A cell starting with = or - gets a leading apostrophe inside the quotes, so a
        // spreadsheet reads it as text.
        assertEquals("\"'=SUM(A1)\"", productCsvCell("=SUM(A1)"))
        assertEquals("\"'-5\"", productCsvCell("-5"))
        assertEquals("\"Rice\"", productCsvCell("Rice"))
    }

    @Test
    fun aClerkSeesTheCatalogueWithoutItsActions() {
        app.openAs("Products", "clerk", "clerk123")
        app.waitFor("Basmati Rice 5 kg")
        // A clerk sees the catalogue rows but no add, edit or delete controls.
        assertFalse(app.has("Add product") || app.has("Edit") || app.has("Delete"))
    }

    /**
     * A local helper that polls up to 15 seconds; bare compose calls in this class reach it, not
     * app.compose.
     */
    private fun compose(condition: () -> Boolean) = app.compose.waitUntil(15_000, condition)
}
