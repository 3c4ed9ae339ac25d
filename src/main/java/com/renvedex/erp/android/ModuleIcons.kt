/*
 * Turns module titles and group names into 24dp stroked vector icons for the ERP navigation. A
 * file-private object builds each custom icon once, from an SVG-style path string passed through
 * icon(), and holds the results as vals. moduleIcon picks an icon by exact module title and
 * String.symbol picks one by exact group name. Both mix in shared RetailIcons from the design
 * system and fall back to a RetailIcons default when nothing matches. Callers reach icons only
 * through these two functions, so a new icon needs a new val plus a matching branch.
 */
package com.renvedex.erp.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.RetailIcons

/**
 * As a Kotlin object this is initialised on first use, which builds every icon below at once and
 * then shares each ImageVector with all callers.
 */
private object ModuleIcons {
    /**
     * Paths use absolute SVG commands: M5 3 H17 V10 H5 Z traces a closed 12 by 7 rectangle for the
     * register top, and each later M starts a new open stroke.
     */
    val pos = icon(
        "Cash register",
        "M5 3 H17 V10 H5 Z M8 6 H14 M4 13 H19 L21 21 H2 Z M6 17 H8 M11 17 H13 M16 17 H18 M8 10 V13 M14 10 V13"
    )
    val returns = icon(
        "Return receipt",
        "M8 3 H20 V21 L17 19 L14 21 L11 19 L8 21 V15 M11 6 H17 M11 9 H17 M6 7 L2 11 L6 15 M2 11 H11 Q15 11 15 15"
    )
    val shift = icon(
        "Shift report",
        "M3 2 H15 V10 M3 2 V22 H11 M6 6 H12 M6 10 H10 M6 14 H9 M22 16 A6 6 0 1 1 10 16 A6 6 0 1 1 22 16 M16 12 V16 L19 18"
    )
    /**
     * A full circle needs two arcs, since an SVG arc that ends where it starts draws nothing:
     * radius 3 from (15,6) to (9,6) is a half circle round (12,6), and the second arc returns to
     * (15,6).
     */
    val customer = icon(
        "Customer profile",
        "M15 6 A3 3 0 1 1 9 6 A3 3 0 1 1 15 6 M5 21 V18 Q5 12 12 12 Q19 12 19 18 V21 M8 21 H16"
    )
    /**
     * Each Q rounds a corner: Q22 5 22 7 bends from (20,5) to (22,7) with its control point on the
     * corner itself, giving the card outline softened corners about 2 units wide.
     */
    val card = icon(
        "Customer card",
        "M4 5 H20 Q22 5 22 7 V18 Q22 20 20 20 H4 Q2 20 2 18 V7 Q2 5 4 5 M10 11 A2 2 0 1 1 6 11 A2 2 0 1 1 10 11 M5 17 Q8 13 11 17 M15 10 H19 M15 14 H19"
    )
    val supplier = icon(
        "Supplier truck",
        "M2 5 H15 V17 H2 Z M15 9 H19 L22 13 V17 H15 M17 9 V13 H22 M8 18 A2 2 0 1 1 4 18 A2 2 0 1 1 8 18 M21 18 A2 2 0 1 1 17 18 A2 2 0 1 1 21 18"
    )
    val inventory = icon(
        "Warehouse",
        "M2 9 L12 3 L22 9 V22 H2 Z M6 22 V12 H18 V22 M6 16 H18 M6 19 H18 M9 8 H15"
    )
    val goods = icon(
        "Goods received",
        "M3 13 H8 L10 17 H14 L16 13 H21 V22 H3 Z M12 2 V12 M8 8 L12 12 L16 8"
    )
    val adjustments = icon(
        "Stock adjustment sliders",
        "M3 6 H7 M11 6 H21 M3 12 H14 M18 12 H21 M3 18 H5 M9 18 H21 M7 3 H11 V9 H7 Z M14 9 H18 V15 H14 Z M5 15 H9 V21 H5 Z"
    )
    val audit = icon(
        "Stock audit clipboard",
        "M8 4 H4 V22 H20 V4 H16 M8 2 H16 V6 H8 Z M7 14 L10 17 L17 10"
    )
    val barcode = icon(
        "Barcode",
        "M2 4 V20 M5 4 V20 M8 4 V20 M10 4 V20 M14 4 V20 M17 4 V20 M19 4 V20 M22 4 V20"
    )
    val transfer = icon(
        "Stock transfer",
        "M3 6 H21 M17 2 L21 6 L17 10 M21 18 H3 M7 14 L3 18 L7 22 M8 10 H15 V14 H8 Z"
    )
    val expense = icon(
        "Expense wallet",
        "M3 6 H20 V21 H3 Z M3 6 L17 2 V6 M15 11 H22 V17 H15 Z M18 14 H19"
    )
    /**
     * The two string parts join into one path; the Q pairs meet at x 12 on the top and bottom
     * edges, forming the centre spine that M12 5 V22 then draws.
     */
    val ledger = icon(
        "Purchase payment ledger",
        "M3 3 H10 Q12 3 12 5 Q12 3 14 3 H21 V21 H14 Q12 21 12 22 Q12 21 10 21 H3 Z " +
            "M12 5 V22 M6 7 H9 M6 11 H9 M15 7 H18 M15 11 H18 M15 15 H18"
    )
    val importReceipt = icon(
        "Purchase receipt import",
        "M4 2 H14 L20 8 V22 H4 Z M14 2 V8 H20 M12 10 V18 M8 14 L12 18 L16 14"
    )
    /**
     * The first two C curves trace a closed oval between x 3 and 15 around y 5, and the later C
     * repeats its lower half at y 11 to stack a second layer.
     */
    val migration = icon(
        "Data migration",
        "M3 5 C3 1 15 1 15 5 C15 9 3 9 3 5 Z M3 5 V11 C3 15 15 15 15 11 V5 M3 11 V18 Q3 22 11 21 " +
            "M13 18 H22 M18 14 L22 18 L18 22"
    )
    val trade = icon("Product sales purchase chart", "M3 20 V3 M3 20 H22 M6 15 L10 10 L14 13 L21 5 M16 5 H21 V10")
    val customerReport = icon(
        "Customer report",
        "M10 5 A3 3 0 1 1 4 5 A3 3 0 1 1 10 5 M2 19 V15 Q2 10 7 10 Q12 10 12 15 M15 21 V12 M19 21 V6 M23 21 V16"
    )
    val auditReport = icon(
        "Audit report search",
        "M3 2 H16 V9 M3 2 V22 H10 M6 6 H12 M6 10 H9 M20 15 A5 5 0 1 1 10 15 A5 5 0 1 1 20 15 M19 19 L23 23"
    )
    val gst = icon(
        "Tax reconciliation",
        "M4 2 H20 V22 L16 20 L12 22 L8 20 L4 22 Z M8 16 L16 8 M10 9 A2 2 0 1 1 6 9 A2 2 0 1 1 10 9 " +
            "M18 15 A2 2 0 1 1 14 15 A2 2 0 1 1 18 15"
    )
    /**
     * The bulb arcs use the small-arc flag; the second spans about 8.06 units from (15,10) to
     * (19,3), just over the 8-unit diameter, so the SVG arc rules scale its radius up to fit.
     */
    val intelligence = icon(
        "Inventory intelligence",
        "M2 20 V10 H6 V20 Z M9 20 V14 H13 V20 Z M19 3 A4 4 0 0 1 21 10 L20 13 H16 L15 10 A4 4 0 0 1 19 3 " +
            "M16 16 H20 M17 19 H19"
    )
    val alert = icon("Inventory warning", "M12 3 L23 21 H1 Z M12 9 V14 M12 17 V18")
    val bank = icon("Bank", "M2 8 L12 2 L22 8 Z M4 11 V18 M9 11 V18 M15 11 V18 M20 11 V18 M2 21 H22")
    val stockReport = icon(
        "Stock audit report",
        "M4 2 H20 V22 H4 Z M7 6 H17 M7 10 H11 M8 18 V14 M12 18 V12 M16 18 V9"
    )
    /**
     * The two arcs make a circle of radius 5 round (6,15), and the hands M6 12 V15 L8 17 run down
     * to that centre and then out to the lower right.
     */
    val history = icon(
        "Invoice history",
        "M10 2 H21 V22 H10 M14 6 H18 M14 10 H18 M11 15 A5 5 0 1 1 1 15 A5 5 0 1 1 11 15 M6 12 V15 L8 17"
    )
    val health = icon("System health monitor", "M2 3 H22 V17 H2 Z M1 10 H6 L9 6 L12 14 L15 10 H23 M12 17 V21 M7 22 H17")
    val dashboard = icon("Personal dashboard", "M2 3 H10 V11 H2 Z M14 3 H22 V8 H14 Z M2 15 H10 V22 H2 Z M14 12 H22 V22 H14 Z")
    val attendance = icon(
        "Attendance clock",
        "M3 4 H15 V9 M3 4 V21 H9 M6 2 V6 M12 2 V6 M3 9 H11 M23 16 A6 6 0 1 1 11 16 A6 6 0 1 1 23 16 M17 12 V16 L20 18"
    )
    val leave = icon("Leave calendar", "M3 5 H21 V22 H3 Z M7 2 V7 M17 2 V7 M3 10 H21 M8 16 L11 19 L17 13")
    val advance = icon(
        "Salary advance",
        "M2 4 H22 V18 H2 Z M15 11 A3 3 0 1 1 9 11 A3 3 0 1 1 15 11 M5 8 V14 M19 8 V14 M9 22 H20 M17 19 L20 22 L17 24"
    )
    val payroll = icon("Monthly payroll", "M4 2 H20 V22 H4 Z M7 6 H17 M7 10 H17 M8 14 H14 M8 17 H14 M10 14 L14 20")

    /**
     * Every icon shares this setup: a 24 by 24 viewport drawn at 24dp, so one path unit is 1dp by
     * default, and at 48dp both the shape and the 1.5 stroke double. Fill is null, so closed Z
     * shapes stay outlines, stroked solid black with round caps and joins.
     */
    private fun icon(name: String, path: String): ImageVector = ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).addPath(
        pathData = PathParser().parsePathString(path).toNodes(),
        fill = null,
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 1.5f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round
    ).build()
}

/**
 * Matches the title exactly and case-sensitively; any other title, empty included, falls back to
 * RetailIcons.ocr, so a renamed module quietly loses its own icon unless this branch changes too.
 */
fun moduleIcon(module: ErpModule): ImageVector {
    return when (module.title) {
        "My Dashboard" -> ModuleIcons.dashboard
        "Employees" -> RetailIcons.employees
        "Attendance & Overtime" -> ModuleIcons.attendance
        "Leave Requests" -> ModuleIcons.leave
        "Salary Advances & EMI" -> ModuleIcons.advance
        "Monthly Payroll" -> ModuleIcons.payroll
        "Point of Sale" -> ModuleIcons.pos
        "Returns" -> ModuleIcons.returns
        "Shift & Z Reports" -> ModuleIcons.shift
        "Customers" -> ModuleIcons.customer
        "Customer Virtual Cards" -> ModuleIcons.card
        "Customer Reporting" -> ModuleIcons.customerReport
        "Products" -> RetailIcons.operations
        "Barcodes" -> ModuleIcons.barcode
        "Suppliers" -> ModuleIcons.supplier
        "Inventory" -> ModuleIcons.inventory
        "Goods Receipts" -> ModuleIcons.goods
        "Stock Adjustments" -> ModuleIcons.adjustments
        "Stock Audits" -> ModuleIcons.audit
        "Stock Transfers" -> ModuleIcons.transfer
        "Operating Expenses" -> ModuleIcons.expense
        "Purchase & Payment Ledger" -> ModuleIcons.ledger
        "PO GRN Import" -> ModuleIcons.importReceipt
        "Old ERP Migration" -> ModuleIcons.migration
        "Sales Dashboard" -> RetailIcons.insights
        "Product Sales & Purchase" -> ModuleIcons.trade
        "Inventory Intelligence" -> ModuleIcons.intelligence
        "Inventory Alerts" -> ModuleIcons.alert
        "Stock Audit Report" -> ModuleIcons.stockReport
        "Audit Report" -> ModuleIcons.auditReport
        "GST Reconciliation" -> ModuleIcons.gst
        "Funds & Banking" -> ModuleIcons.bank
        "Historical Invoices" -> ModuleIcons.history
        "System Health" -> ModuleIcons.health
        "Team" -> RetailIcons.people
        else -> RetailIcons.ocr
    }
}

/**
 * The icon of a module group (section) on the side rail and the Modules page.
 */
fun String.symbol(): ImageVector = when (this) {
    "Sales" -> ModuleIcons.pos
    "People" -> RetailIcons.people
    "Insights" -> RetailIcons.insights
    "Employees" -> RetailIcons.employees
    "Messaging" -> RetailIcons.messaging
    "OCR" -> RetailIcons.ocr
    else -> RetailIcons.operations
}
