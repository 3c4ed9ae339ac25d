/*
 * Robolectric UI tests sign in, open People > Team and drive the member list and its per-row menu
 * dialogs. memberAction first searches down to one member, so the single "Edit" button opens that
 * member's menu before an action is picked. confirm takes the last clickable node with a given
 * text, because dialog buttons repeat the text of their title or of the button that opened them.
 * The tests check results on screen, including a fresh sign-in after a password reset.
 */
package com.renvedex.erp.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeamTest {
    @get:Rule val app = ErpAppRule()

    /**
     * With a null search the list is left unfiltered.
     */
    private fun openTeam(search: String? = null) {
        app.signIn()
        app.openModule("People", "Team")
        // The admin's handle appearing shows the list has loaded before any search is typed.
        app.waitFor("@admin")
        search?.let { app.type("Search", it) }
    }

    /** Opens the row menu of the one member left by the search and picks an action. */
    private fun memberAction(search: String, action: String) {
        openTeam(search)
        app.click("Edit")
        app.click(action)
        // The menu closes as its dialog opens: wait until another of its items has gone.
        val item = if (action == "Access & roles") "Update password" else "Access & roles"
        app.compose.waitUntil(15_000) { !app.has(item) }
    }

    /** The dialog's confirm button, which shares its text with the dialog title or the screen button. */
    private fun confirm(text: String) = app.compose.onAllNodes(hasText(text) and hasClickAction()).onLast()

    private fun clearAndType(label: String, value: String) {
        // onNode fails unless exactly one node matches, so the field must be shown before it is
        // looked up.
        app.waitFor(label)
        app.compose.onNode(hasSetTextAction() and hasText(label)).performTextClearance()
        app.type(label, value)
    }

    @Test
    fun listAndSearchMembers() {
        openTeam()
        app.waitFor("4 team members")
        // An uppercase query still finds the clerk, which shows the member search ignores case.
        app.type("Search", "CHAR")
        app.waitFor("@clerk")
        assertFalse(app.has("@admin"))
        // Exactly one Edit button means the search left a single row.
        assertEquals(1, app.compose.onAllNodes(hasText("Edit")).fetchSemanticsNodes().size)
    }

    @Test
    fun addAMember() {
        openTeam()
        app.click("Add team member")
        app.type("Display name", "Ravi Runner")
        app.type("Username", "ravi")
        app.type("Email (optional)", "ravi@rudra.example")
        app.type("Password", "start-2026!")
        // "Add team member" also labels the screen button that opened the dialog, so the last
        // match is the dialog's button.
        confirm("Add team member").performClick()
        // The count rising from 4 to 5 shows the member was saved.
        app.waitFor("5 team members")
        app.type("Search", "ravi")
        app.waitFor("@ravi")
    }

    @Test
    fun editDetails() {
        memberAction("clerk", "Edit details")
        clearAndType("Display name", "Charan Kumar")
        // The dialog's save button has the same label as the menu item, which is closed by this
        // point.
        app.click("Edit details")
        app.waitFor("Charan Kumar")
    }

    @Test
    fun resetAPasswordAndTheMemberMustChangeIt() {
        memberAction("clerk", "Update password")
        app.type("Password", "fresh-pass-1")
        app.type("Confirm password", "fresh-pass-1")
        app.click("Update password")
        // The dialog has closed once its "Confirm password" field is gone, so signing out does not
        // interrupt the save.
        app.compose.waitUntil(10_000) { !app.has("Confirm password") }
        app.click("Sign out")
        app.signIn("clerk", "fresh-pass-1")
        // After signing in with the reset password, the member is sent to change it.
        app.waitFor("Change password")
    }

    @Test
    fun deactivateAndActivate() {
        memberAction("clerk", "Deactivate account")
        app.waitFor("This member will no longer be able to sign in. Deactivate this account?")
        confirm("Deactivate account").performClick()
        app.compose.waitUntil(10_000) { !app.has("This member will no longer be able to sign in. Deactivate this account?") }
        app.click("Edit")
        app.click("Activate account")
        // As in memberAction, the menu has closed once another of its items is gone and the
        // activate dialog is open.
        app.compose.waitUntil(15_000) { !app.has("Access & roles") }
        confirm("Activate account").performClick()
        app.compose.waitUntil(10_000) { !app.has("This member will be able to sign in again. Activate this account?") }
        app.click("Edit")
        // The menu offering Deactivate again shows the account is active once more.
        app.waitFor("Deactivate account")
    }

    @Test
    fun deletePermanently() {
        memberAction("newhire", "Delete permanently")
        // The button stays disabled until DELETE is typed into the confirmation field.
        confirm("Delete permanently").assertIsNotEnabled()
        app.type("Type DELETE to confirm", "DELETE")
        confirm("Delete permanently").performClick()
        app.waitFor("No team members found.")
        // The count shows 3 while the search still leaves no rows, so it counts all members rather
        // than the filtered list.
        app.waitFor("3 team members")
    }

    @Test
    fun accessAndRoles() {
        memberAction("clerk", "Access & roles")
        app.waitFor("Cashier")
        app.click("Select role ▾")
        app.click("Store Manager")
        app.click("Assign role")
        // Two Remove buttons mean the member now holds two roles: the original Cashier role and
        // Store Manager.
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Remove")).fetchSemanticsNodes().size == 2 }
        assertTrue(app.has("Store Manager"))
        app.click("Remove")
        app.compose.waitUntil(10_000) { app.compose.onAllNodes(hasText("Remove")).fetchSemanticsNodes().size == 1 }
        // One Remove left and no Cashier text show that the click removed the original role.
        assertFalse(app.has("Cashier"))
    }

    @Test
    fun memberInputRulesAndRefusals() {
        openTeam()
        app.click("Add team member")
        app.type("Display name", "Second Clerk")
        app.type("Username", "clerk")
        app.type("Password", "too-short")
        // A password this short keeps the add button disabled.
        confirm("Add team member").assertIsNotEnabled()
        app.type("Password", "1")
        app.type("Email (optional)", "not-an-email")
        // An invalid email also keeps the button disabled.
        confirm("Add team member").assertIsNotEnabled()
        clearAndType("Email (optional)", "second@rudra.example")
        confirm("Add team member").performClick()
        // With the form valid, the store still refuses a username already taken by the seeded
        // clerk.
        app.waitFor("That username is already in use.")
    }

}
