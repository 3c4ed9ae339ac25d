/*
 * Covers app-wide flows: the sign-in form and its business and store lists, session restore across
 * launches, lock and unlock, idle locking through ErpStub's clock, a forced password change,
 * module visibility by role, and a sweep that opens every module. Each test starts from a reset
 * ErpStub and launches MainActivity through launch or signIn, which closes any earlier activity
 * first.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ErpStub

@RunWith(RobolectricTestRunner::class)
class ErpAppTest {
    @get:Rule val app = ErpAppRule()

    @Test
    fun signInFormListsBusinessesAndStores() {
        app.launch().waitFor("Rudra Retail Pvt Ltd")
        assertTrue(app.has("Main Street Store") && app.has("City Mall Store"))
        // Choosing another business swaps in its stores and drops the first business's stores.
        app.click("Uttara Traders")
        app.waitFor("North Hub Store")
        assertFalse(app.has("Main Street Store"))
    }

    @Test
    fun signInShowsTheDashboard() {
        app.signIn()
        app.waitFor("Asha Admin")
        // The business name shows in upper case on the dashboard.
        app.waitFor("Rudra Retail Pvt Ltd".uppercase())
        app.see("Net sales")
    }

    @Test
    fun wrongPasswordIsRefusedAndStaysOnSignIn() {
        app.signIn(password = "wrong")
        app.waitFor("Invalid username or password.")
        assertTrue(app.has("Username"))
    }

    @Test
    fun nextStartRestoresTheSavedSession() {
        app.signIn()
        app.waitFor("Asha Admin")
        // launch closes and relaunches the activity; the session is still there, so the dashboard
        // returns without the sign-in form.
        app.launch()
        app.waitFor("Asha Admin")
        assertFalse(app.has("Username"))
    }

    @Test
    fun dashboardForTodayAndForCustomDates() {
        app.signIn()
        app.see("₹2,820")
        app.see("Custom dates")
        app.click("Custom dates")
        val today = java.time.LocalDate.now()
        // A 60-day range ending today shows a different total and drops today's figure.
        app.type("From (YYYY-MM-DD)", today.minusDays(60).toString())
        app.type("To (YYYY-MM-DD)", today.toString())
        app.click("Apply dates")
        app.waitFor("Main Street Store · Custom dates")
        app.see("₹9,508")
        assertFalse(app.has("₹2,820"))
    }

    @Test
    fun lockedSessionUnlocks() {
        app.signIn("locked", "locked123")
        app.waitFor("Session locked")
        app.type("Password", "wrong")
        app.click("Unlock")
        app.waitFor("The credential is not correct.", substring = true)
        // Clears the only editable field, which holds the wrong password, before typing the right
        // one.
        app.compose.onNode(hasSetTextAction()).performTextClearance()
        app.type("Password", "locked123")
        app.click("Unlock")
        app.waitFor("Lata Locked")
    }

    @Test
    fun idleSessionLocks() {
        app.signIn()
        app.see("₹2,820")
        // Moves ErpStub's clock by 31; the refresh then makes a call that finds the session idle,
        // and the app locks.
        ErpStub.advanceClock(31)
        app.compose.onNode(hasContentDescription("Refresh") and isEnabled()).performClick()
        app.waitFor("Session locked")
    }

    @Test
    fun forcedPasswordChange() {
        app.signIn("newhire", "welcome1")
        app.waitFor("Change password")
        app.type("Current password", "welcome1")
        app.type("New password", "welcome-2026")
        app.click("Change password")
        app.waitFor("Neel Newhire")
    }

    @Test
    fun modulesPageShowsWhatTheAuthoritiesAllow() {
        app.signIn()
        app.click("Modules")
        app.waitFor("Operations")
        assertTrue(listOf("Sales", "People", "Insights", "Employees").all(app::has))
        app.click("Sign out")
        app.signIn("clerk", "clerk123")
        app.click("Modules")
        app.waitFor("People")
        // The clerk sees neither Insights nor Employees, and Operations lacks Inventory.
        assertFalse(app.has("Insights") || app.has("Employees"))
        app.click("Operations")
        app.waitFor("Products")
        assertFalse(app.has("Inventory"))
    }

    @Test
    fun openAModuleAndComeBack() {
        app.signIn()
        app.openModule("Operations", "Suppliers")
        app.compose.onNode(hasContentDescription("All modules")).performClick()
        app.waitFor("Stock Transfers")
    }

    @Test
    fun everyModuleOpensInTurnWithoutAnError() {
        app.signIn()
        app.see("₹2,820")
        // The union of all module authorities allows every module, so each one is opened in turn.
        for (module in allowedModules(erpModules.flatMap { it.authority.split('|') }.toSet())) {
            app.click("Modules")
            if (app.has("All sections")) app.click("All sections")
            app.click(module.group)
            app.click(module.title)
            // A call the stand-in does not serve, or a screen that fails, shows its error within a moment.
            runCatching { app.compose.waitUntil(1_500) { app.has("stand-in", substring = true) || app.has("Exception", substring = true) } }
            assertFalse(module.title, app.has("stand-in", substring = true) || app.has("Exception", substring = true))
            app.compose.onNode(hasContentDescription("All modules")).performClick()
        }
    }

    @Test
    fun logoutReturnsToSignIn() {
        app.signIn()
        app.see("₹2,820")
        app.click("Sign out")
        app.waitFor("Username")
        app.launch()
        app.waitFor("Username")
        // After sign out, a relaunch stays on the sign-in form, which shows the session was
        // cleared.
        assertEquals(false, app.has("Asha Admin"))
    }
}
