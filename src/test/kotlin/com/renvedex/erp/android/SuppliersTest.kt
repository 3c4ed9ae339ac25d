/*
 * Robolectric UI tests drive the supplier screen through the ErpAppRule helpers. They check both
 * the text shown on screen and the rows held in ErpStub's "suppliers" collection. Every UI test
 * starts with openSuppliers, which signs in, opens Operations > Suppliers and waits for the list.
 * The last two tests call supplierBody and supplierMatches directly, without any UI.
 */
package com.renvedex.erp.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import com.renvedex.erp.android.screens.supplierBody
import com.renvedex.erp.android.screens.supplierMatches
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
import org.robolectric.annotation.Config
import stubs.ErpStub

/**
 * Robolectric runs every test here on a device configuration 420dp wide and 1800dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1800dp")
class SuppliersTest {
    /**
     * Kotlin needs the get: target because JUnit reads rules from a public getter, not from the
     * private backing field.
     */
    @get:Rule val app = ErpAppRule()

    private fun openSuppliers() {
        app.signIn()
        app.openModule("Operations", "Suppliers")
        // Waiting for a seeded supplier row makes sure the list has loaded before any test
        // searches or clicks.
        app.waitFor("Konkan Agro Foods")
    }

    /**
     * The label must match the search field's text exactly, because app.type finds the field by
     * that text.
     */
    private fun search(text: String) = app.type("Search supplier, code, contact or GSTIN", text)

    private fun replace(label: String, value: String) {
        // The field is found by its label and emptied first, so the corrected value does not sit
        // beside the rejected one.
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        app.type(label, value)
    }

    /**
     * first throws NoSuchElementException when no stored row has that name, so a missing supplier
     * fails the test here.
     */
    private fun stored(name: String) = ErpStub.rows("suppliers").first { it.optString("name") == name }

    @Test
    fun listShowsActiveSuppliersWithTotalsAndSearch() {
        openSuppliers()
        app.waitFor("Total suppliers")
        assertTrue(app.has("Sahyadri Oils") && app.has("Coastal Spices Co"))
        // Only active suppliers of the signed-in business should be listed; these two seeded rows
        // break one rule or the other.
        assertFalse("inactive and other-business suppliers stay out", app.has("Old Mill Traders") || app.has("Himalaya Grains"))
        assertTrue(app.has("Showing 1\u20133 of 3 suppliers"))
        // A lowercase fragment of a contact name must narrow the list to one supplier, which shows
        // the search ignores case.
        search("imran")
        // The filtered list recomposes after the query, so the test waits for a row to vanish
        // instead of asserting at once.
        app.compose.waitUntil(5_000) { !app.has("Konkan Agro Foods") }
        assertTrue(app.has("Coastal Spices Co") && app.has("Showing 1\u20131 of 1 suppliers"))
    }

    @Test
    fun addAndEditASupplier() {
        openSuppliers()
        app.click("Add supplier")
        app.waitFor("Generated automatically")
        // Creating with an empty form first shows the required-name message before any other
        // check.
        app.click("Create")
        app.waitFor("Enter the supplier / business name.")
        app.type("Supplier / business name", "Vasai Dairy")
        app.type("GSTIN", "27ABC")
        app.click("Create")
        app.waitFor("GSTIN must contain 15 letters and digits.")
        // This GSTIN already belongs to a seeded supplier, so the next Create must give the
        // duplicate message.
        replace("GSTIN", "27AAGCK4521L1Z3")
        app.click("Create")
        app.waitFor("Another supplier already uses GSTIN 27AAGCK4521L1Z3.")
        replace("GSTIN", "27AAACV1234A1Z5")
        app.click("Create")
        app.waitFor("Supplier created.")
        // The code is read from the stored row, which shows the store generated it rather than the
        // form.
        assertEquals("SUP-005", stored("Vasai Dairy").getString("code"))

        // Searching first leaves one row, so the single Edit button belongs to the new supplier.
        search("Vasai")
        app.waitFor("SUP-005")
        app.click("Edit")
        app.waitFor("Edit supplier")
        app.type("Contact person", "Sunil Vaze")
        app.click("Save")
        app.waitFor("Supplier updated.")
        app.waitFor("Sunil Vaze")
        assertEquals("Sunil Vaze", stored("Vasai Dairy").getString("contactPerson"))
    }

    @Test
    fun deactivateASupplier() {
        openSuppliers()
        search("Sahyadri")
        // The button says Deactivate, while the dialog and the message speak of deleting.
        app.click("Deactivate")
        app.waitFor("Delete supplier")
        app.click("Confirm")
        app.waitFor("Supplier deleted from active records.")
        app.compose.waitUntil(5_000) { !app.has("Sahyadri Oils") }
        // The row can still be found, with active false, so deactivation keeps the record instead
        // of removing it.
        assertFalse(stored("Sahyadri Oils").getBoolean("active"))
    }

    @Test
    fun exportWritesTheSupplierMasterWithAuditColumns() {
        openSuppliers()
        val target = Uri.parse("content://exports/supplier-master.csv")
        val file = ByteArrayOutputStream()
        // Registering the URI with the shadow content resolver sends whatever the app writes there
        // into the in-memory stream.
        app.scenario!!.onActivity { shadowOf(it.contentResolver).registerOutputStream(target, file) }
        app.click("Export CSV")
        // The picker request is answered with the registered URI, and its EXTRA_TITLE must carry
        // the suggested file name.
        assertEquals("supplier-master.csv", app.answerPicker(Intent().setData(target)).getStringExtra(Intent.EXTRA_TITLE))
        app.waitFor("Supplier data downloaded.")
        val lines = file.toString(Charsets.UTF_8).split("\r\n")
        // The header line must begin with a UTF-8 byte order mark followed by quoted column names.
        assertTrue(lines[0].startsWith("\uFEFF\"Supplier code\""))
        assertEquals(4, lines.size)
        // The row must end with the two audit columns: the creator's display name and an ISO-8601
        // instant.
        assertTrue(lines[2].startsWith("\"SUP-001\",\"Konkan Agro Foods\"") && lines[2].endsWith("\"Asha Admin\",\"2025-06-12T15:30:00Z\""))
    }

    @Test
    fun supplierBodyChecksTheFields() {
        // A refusal is the message of whatever supplierBody throws, or null when the body is
        // accepted.
        fun refusal(vararg values: Pair<String, String>) = runCatching { supplierBody(mapOf(*values)) }.exceptionOrNull()?.message
        assertEquals("Enter the supplier / business name.", refusal("name" to "   "))
        // 31 digits is one over the 30-character phone limit.
        assertEquals("Phone is too long (maximum 30 characters).", refusal("name" to "A", "phone" to "9".repeat(31)))
        assertEquals("Payment terms must be a whole number from 0 to 3650 days.", refusal("name" to "A", "paymentTermsDays" to "3651"))
        // Both 3651 and -5 fall outside 0..3650, so both give the same message.
        assertEquals("Payment terms must be a whole number from 0 to 3650 days.", refusal("name" to "A", "paymentTermsDays" to "-5"))
        assertEquals("Enter a valid email address.", refusal("name" to "A", "email" to "buyer at shop"))
        // Values are trimmed. An empty payment term becomes 0, and a blank or missing optional
        // field becomes JSON null.
        val body = supplierBody(mapOf("name" to " Acme ", "paymentTermsDays" to "", "city" to " "))
        assertEquals("Acme", body.getString("name"))
        assertEquals(0, body.getInt("paymentTermsDays"))
        assertTrue(body.isNull("city") && body.isNull("gstin"))
    }

    @Test
    fun searchMatchesNameCodeContactPhoneAndGstin() {
        val supplier = JSONObject().put("name", "Konkan Agro").put("code", "SUP-001").put("contactPerson", "Ravi").put("phone", "2001").put("gstin", "27AAGCK").put("city", "Navi Mumbai")
        // The query and the fields are compared without case, so "RAVI" and "sup-001" both match.
        assertTrue(listOf("agro", "sup-001", "RAVI", "2001", "27aag").all { supplierMatches(supplier, it) })
        // The city is not one of the searched fields, so a city-only query finds nothing.
        assertFalse(supplierMatches(supplier, "Mumbai"))
    }
}
