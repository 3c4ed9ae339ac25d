/*
 * Groups the four text fields that describe one ERP module entry.
 */
package com.renvedex.erp.android

data class ErpModule(val title: String, val group: String, val route: String, val authority: String)
