package com.renvedex.erp.android.screens

/**
 * Four loosely typed slots; only the last is constrained to a string, and it may be null.
 */
internal data class TradeTotals(val first: Any?, val second: Any?, val third: Any?, val fourth: String?)
