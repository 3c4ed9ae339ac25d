/*
 * Holds a fixed catalogue of ERP screens and narrows it to the ones this app shows a given user.
 * Each entry carries a title, a group, a path and an authority string. allowedModules first drops
 * entries whose group or title is marked web-only, then keeps only the listed Insights titles, and
 * finally checks the user's authorities. The three private sets match on exact title and group
 * text, so renaming an entry here without updating them changes what appears.
 */
package com.renvedex.erp.android

/**
 * allowedModules returns entries in this order, since filter preserves it, so entries of one group
 * stay together. Titles are all distinct, so each title-based set targets a single entry, while
 * paths and authorities may repeat: Inventory and Goods Receipts both use /inventory. Authority
 * matching is exact and case-sensitive. A user holding only PAYROLL_PAY gets Monthly Payroll,
 * because that is its fourth alternative. An empty authority set yields no modules.
 */
val erpModules = listOf(
    ErpModule("Point of Sale", "Sales", "/pos", "POS_VIEW"),
    ErpModule("Returns", "Sales", "/pos/returns", "POS_RETURN_CREATE"),
    ErpModule("Shift & Z Reports", "Sales", "/reports/shifts", "POS_Z_REPORT_VIEW"),
    ErpModule("Team", "People", "/users", "USER_VIEW"),
    ErpModule("Customers", "People", "/customers", "CUSTOMER_VIEW"),
    ErpModule("Customer Virtual Cards", "People", "/customer-cards", "CUSTOMER_CARD_VIEW"),
    ErpModule("Products", "Operations", "/products", "PRODUCT_VIEW"),
    ErpModule("Suppliers", "Operations", "/suppliers", "SUPPLIER_VIEW"),
    ErpModule("Inventory", "Operations", "/inventory", "INVENTORY_STOCK_VIEW"),
    ErpModule("Goods Receipts", "Operations", "/inventory", "GOODS_RECEIPT_VIEW"),
    ErpModule("Stock Adjustments", "Operations", "/stock-adjustments", "STOCK_ADJUSTMENT_VIEW"),
    ErpModule("Stock Audits", "Operations", "/stock-audits", "STOCK_AUDIT_VIEW"),
    ErpModule("Barcodes", "Operations", "/barcodes", "BARCODE_VIEW"),
    ErpModule("Stock Transfers", "Operations", "/inventory/transfers", "STOCK_TRANSFER_VIEW"),
    ErpModule("Operating Expenses", "Operations", "/expenses", "EXPENSE_VIEW"),
    ErpModule("Purchase & Payment Ledger", "Operations", "/purchase-ledger", "PURCHASE_LEDGER_VIEW"),
    ErpModule("PO GRN Import", "Operations", "/po-integration/grn-import", "GOODS_RECEIPT_CREATE"),
    ErpModule("Old ERP Migration", "Operations", "/operations/data-migration", "DATA_MIGRATION_VIEW"),
    ErpModule("Invoice Intake", "OCR", "/inventory/invoice-intake", "OCR_INVOICE_EXTRACT"),
    ErpModule("OCR Setup", "OCR", "/settings/ocr", "OCR_RUNTIME_CONFIGURE"),
    ErpModule("Sales Dashboard", "Insights", "/reports/sales", "REPORT_SALES_VIEW"),
    ErpModule("Product Sales & Purchase", "Insights", "/reports/product-sales-purchases", "REPORT_SALES_VIEW"),
    ErpModule("Customer Reporting", "Insights", "/reports/customers", "REPORT_CUSTOMER_VIEW"),
    ErpModule("Audit Report", "Insights", "/reports/audit", "REPORT_AUDIT_VIEW"),
    ErpModule("GST Reconciliation", "Insights", "/reports/gst", "REPORT_GST_VIEW"),
    ErpModule("Inventory Intelligence", "Insights", "/reports/inventory", "REPORT_INVENTORY_VIEW"),
    ErpModule("Inventory Alerts", "Insights", "/inventory/alerts", "INVENTORY_ALERT_VIEW"),
    ErpModule("Funds & Banking", "Insights", "/funds-banking", "FUNDS_BANKING_VIEW"),
    ErpModule("Stock Audit Report", "Insights", "/reports/stock-audits", "STOCK_AUDIT_VIEW"),
    ErpModule("Historical Invoices", "Insights", "/reports/historical-invoices", "REPORT_HISTORICAL_INVOICE_VIEW"),
    ErpModule("System Health", "Insights", "/system-health", "SYSTEM_HEALTH_VIEW"),
    ErpModule("WhatsApp Inbox", "Messaging", "/whatsapp/inbox", "WHATSAPP_INBOX_VIEW"),
    ErpModule("WhatsApp Messages", "Messaging", "/whatsapp/messages", "WHATSAPP_MANUAL_SEND"),
    ErpModule("WhatsApp Deliveries", "Messaging", "/whatsapp/deliveries", "WHATSAPP_LOG_VIEW"),
    ErpModule("WhatsApp Configuration", "Messaging", "/settings/whatsapp", "WHATSAPP_CONFIGURE"),
    ErpModule("WhatsApp Templates", "Messaging", "/settings/whatsapp/templates", "WHATSAPP_CONFIGURE"),
    ErpModule("My Dashboard", "Employees", "/employees?view=dashboard", "EMPLOYEE_SELF"),
    ErpModule("Employees", "Employees", "/employees?view=employees", "EMPLOYEE_MANAGE"),
    ErpModule("Attendance & Overtime", "Employees", "/employees?view=attendance", "EMPLOYEE_SELF|ATTENDANCE_VIEW_TEAM|ATTENDANCE_APPROVE|EMPLOYEE_MANAGE"),
    ErpModule("Leave Requests", "Employees", "/employees?view=leaves", "EMPLOYEE_SELF|LEAVE_APPROVE|EMPLOYEE_MANAGE"),
    ErpModule("Salary Advances & EMI", "Employees", "/employees?view=advances", "EMPLOYEE_SELF|PAYROLL_PAY|EMPLOYEE_MANAGE"),
    ErpModule("Monthly Payroll", "Employees", "/employees?view=payroll", "SALARY_VIEW|PAYROLL_PREPARE|PAYROLL_APPROVE|PAYROLL_PAY"),
    ErpModule("Employee Settings", "Employees", "/employees?view=settings", "EMPLOYEE_MANAGE"),
    ErpModule("Stores", "Settings", "/stores", "STORE_MANAGE"),
    ErpModule("Roles & Permissions", "Settings", "/roles", "ROLE_MANAGE"),
    ErpModule("Loyalty & Rewards", "Settings", "/loyalty", "LOYALTY_VIEW"),
    ErpModule("Reference Masters", "Settings", "/masters", "PRODUCT_REFERENCE_MANAGE"),
    ErpModule("Offers & Promotions", "Settings", "/promotions", "PROMOTION_VIEW"),
    ErpModule("Stock Settings", "Settings", "/inventory/settings", "INVENTORY_POLICY_MANAGE"),
    ErpModule("Terminals", "Settings", "/terminals", "TERMINAL_VIEW"),
    ErpModule("Backup & Recovery", "Settings", "/operations/backups", "BACKUP_VIEW")
)

/**
 * Every module in these groups is hidden whatever authorities the user holds; for example, OCR
 * Setup is excluded even for a holder of OCR_RUNTIME_CONFIGURE.
 */
private val webOnlyGroups = setOf("OCR", "Messaging", "Settings")

/**
 * Hides single modules by exact title inside groups that otherwise show, checked before
 * authorities, so Employee Settings stays hidden even with EMPLOYEE_MANAGE.
 */
private val webOnlyModules = setOf(
    "Employee Settings",
    "PO GRN Import",
    "Old ERP Migration",
    "Label Printing",
    "Goods Receipts"
)

/**
 * Insights is the only group filtered by allow-list. Of its entries only these titles pass, so
 * Audit Report is dropped even for a holder of REPORT_AUDIT_VIEW, while Sales Dashboard still
 * needs REPORT_SALES_VIEW.
 */
private val mobileInsights = setOf(
    "Sales Dashboard", "Product Sales & Purchase", "Customer Reporting",
    "Inventory Intelligence", "Inventory Alerts", "Stock Audit Report"
)

// A module's authority string lists alternatives separated by '|'; any one of them grants access.
fun allowedModules(authorities: Set<String>): List<ErpModule> = erpModules.filter { module ->
    module.group !in webOnlyGroups &&
        module.title !in webOnlyModules &&
        (module.group != "Insights" || module.title in mobileInsights) &&
        module.authority.split('|').any { it in authorities }
}
