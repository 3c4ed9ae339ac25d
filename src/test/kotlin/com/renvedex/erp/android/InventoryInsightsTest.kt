/*
 * Exercises the Inventory Alerts and Inventory Intelligence screens end to end through ErpAppRule,
 * asserting on rows from ErpStub's data. Each test changes a choice, presses Search or Refresh
 * intelligence, then waits for an expected row to appear and an excluded one to leave, since a
 * reload replaces the list rather than showing a marker.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Inventory Alerts and Inventory Intelligence, run as a user runs them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class InventoryInsightsTest {
    @get:Rule val app = ErpAppRule()

    /**
     * Waits up to 15 seconds for a text to disappear, the sign that a reload has replaced the
     * list.
     */
    private fun gone(text: String) = app.compose.waitUntil(15_000) { !app.has(text) }

    @Test
    fun alertsListAndAcknowledge() {
        app.signIn()
        app.openModule("Insights", "Inventory Alerts")
        app.waitFor("Green Tea 100 Bags")
        assertTrue(app.has("OUT OF STOCK") && app.has("Sunflower Oil 1 L") && app.has("LOW STOCK"))
        // Acknowledging the alert removes it from the default list.
        app.click("Acknowledge")
        gone("Green Tea 100 Bags")
        // onNode fails unless exactly one node matches, so this screen has a single toggle, the
        // one that brings acknowledged alerts back into the results.
        app.compose.onNode(isToggleable()).performClick()
        app.click("Search")
        app.waitFor("Green Tea 100 Bags")
        assertTrue(app.has("Acknowledged"))
        // Back from the alerts screen leads to a screen that lists Inventory Intelligence.
        app.compose.onNode(hasContentDescription("Back")).performClick()
        app.waitFor("Inventory Intelligence")
    }

    @Test
    fun alertTypeFilterAndSearch() {
        app.signIn()
        app.openModule("Insights", "Inventory Alerts")
        app.waitFor("Green Tea 100 Bags")
        app.click("All alerts")
        app.click("Damaged")
        app.click("Search")
        app.waitFor("Bath Soap Pack of 4")
        gone("Green Tea 100 Bags")
        // The type chooser now reads Damaged; clicking it reopens the choices so All alerts can be
        // picked again.
        app.click("Damaged")
        app.click("All alerts")
        app.type("Search product, SKU or batch", "sugar")
        app.click("Search")
        app.waitFor("Cane Sugar 1 kg")
        gone("Sunflower Oil 1 L")
        assertTrue(app.has("EXPIRY"))
    }

    @Test
    fun stockHealthReportAndItsViews() {
        app.signIn()
        app.openModule("Insights", "Inventory Intelligence")
        app.waitFor("Basmati Rice 5 kg")
        assertTrue(app.has("119") && app.has("26,831", substring = true))
        assertTrue(app.has("FAST"))
        app.click("All inventory")
        // Dead SKUs narrows the report: the rice row leaves, a never-sold item stays, and the oil
        // is not among the results.
        app.click("Dead SKUs")
        app.click("Refresh intelligence")
        app.waitFor("Cane Sugar 1 kg")
        gone("Basmati Rice 5 kg")
        assertTrue(app.has("Hand Wash 250 ml") && app.has("Never"))
        assertFalse(app.has("Sunflower Oil 1 L"))
    }
}
