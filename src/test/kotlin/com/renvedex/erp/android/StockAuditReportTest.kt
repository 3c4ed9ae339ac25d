/*
 * Signs in, opens Insights › Stock Audit Report, switches to the Stock audits list and opens
 * SA-MAIN-0001 to find its purpose and category.
 */
package com.renvedex.erp.android

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1000dp")
class StockAuditReportTest {
    @get:Rule val app = ErpAppRule()

    @Test
    fun listsTheStockAuditsAndOpensOne() {
        app.signIn()
        app.openModule("Insights", "Stock Audit Report")
        app.click("Stock audits")
        app.click("Audit Number: SA-MAIN-0001")
        app.waitFor("Shrinkage check")
        app.waitFor("Category: Personal Care")
    }
}
