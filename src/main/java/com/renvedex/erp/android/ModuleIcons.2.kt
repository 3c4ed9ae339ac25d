package com.renvedex.erp.android

import androidx.compose.ui.graphics.vector.ImageVector
import com.renvedex.erp.designsystem.RetailIcons

/**
 * Icons are chosen by exact title text, so renaming a module in erpModules without changing it
 * here silently sends it to the else branch. Titles not listed, such as the OCR ones, get the OCR
 * icon.
 */
fun moduleIcon(module: ErpModule): ImageVector {
    // Match on title rather than route, because several modules share a route; "Inventory" and
    // "Goods Receipts" both use "/inventory".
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
