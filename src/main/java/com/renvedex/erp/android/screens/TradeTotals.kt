package com.renvedex.erp.android.screens

/**
 * The product trade report's totals, loosely typed as the report sends them; only the snapshot
 * margin is a string, and it may be null.
 */
internal data class TradeTotals(val netSales: Any?, val acceptedPurchases: Any?, val salesRefunds: Any?, val snapshotMargin: String?)
