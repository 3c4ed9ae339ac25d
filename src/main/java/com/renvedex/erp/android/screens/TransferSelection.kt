/*
 * Pairs a batch JSON object with its quantity, kept as a string.
 */
package com.renvedex.erp.android.screens

import org.json.JSONObject

data class TransferSelection(val batch: JSONObject, val quantity: String)
