package com.renvedex.erp.android

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import java.util.concurrent.atomic.AtomicBoolean
import stubs.ErpStub

/**
 * Test helper: a fresh ERP stand-in, MainActivity launched as the user starts it, and the steps a
 * user takes (sign in, open a module).
 */
class ErpAppRule : TestRule {
    val compose: ComposeTestRule = createEmptyComposeRule()
    var scenario: ActivityScenario<MainActivity>? = null

    /**
     * ErpStub is started and reset inside the compose rule, so each test begins from the same
     * data.
     */
    override fun apply(base: Statement, description: Description): Statement = compose.apply(object : Statement() {
        override fun evaluate() {
            ErpStub.start()
            ErpStub.reset()
            // State written after the previous test ended is applied now, so Compose can go idle.
            Snapshot.sendApplyNotifications()
            // Compose applies state written off the main thread through a dispatcher made once per JVM, which
            // Robolectric's looper reset between tests can leave stalled; this test's own main looper does it too.
            val main = Handler(Looper.getMainLooper())
            // The flag keeps one apply pending at a time; it is cleared before applying so writes
            // made while applying post again.
            val posted = AtomicBoolean()
            val writes = Snapshot.registerGlobalWriteObserver { if (posted.compareAndSet(false, true)) main.post { posted.set(false); Snapshot.sendApplyNotifications() } }
            // Closing the scenario and disposing the observer even when a test fails keeps this
            // observer from posting into the next test.
            try { base.evaluate() } finally { scenario?.close(); writes.dispose() }
        }
    }, description)

    /**
     * Any running activity is closed first, so calling this again restarts the app as a user
     * would.
     */
    fun launch(): ErpAppRule { scenario?.close(); scenario = ActivityScenario.launch(MainActivity::class.java); return this }

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun has(text: String, substring: Boolean = false) = compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun click(text: String, substring: Boolean = false) {
        val target = hasText(text, substring) and hasClickAction() and isEnabled()
        compose.waitUntil(15_000) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        // The first enabled, clickable match is clicked.
        compose.onAllNodes(target)[0].scrolledTo().performClick()
    }

    /** Scrolls the first scrolling list until a node with the text is composed. */
    fun see(text: String, substring: Boolean = false) = compose.waitUntil(15_000) {
        runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /** Scrolls a node into view where it sits in a scrolling list. */
    private fun SemanticsNodeInteraction.scrolledTo() = apply { runCatching { performScrollTo() } }

    /**
     * Waits for the label and for an editable node; performTextInput appends to what the field
     * holds.
     */
    fun type(label: String, value: String) { waitFor(label); compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText(label)).scrolledTo().performTextInput(value) }

    fun signIn(username: String = "admin", password: String = "admin123", business: String? = null) {
        launch()
        waitFor("Username")
        // A business, when given, is picked before the credentials are typed.
        business?.let { click(it) }
        type("Username", username)
        type("Password", password)
        click("Sign in")
    }

    fun openModule(group: String, title: String) {
        click("Modules")
        click(group)
        click(title)
    }

    fun node(text: String) = compose.onNodeWithText(text)
}
