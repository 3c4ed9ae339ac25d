/*
 * Describes businesses and their stores as code-and-name pairs, each business owning its store
 * list.
 */
package com.renvedex.erp.android.data

data class BusinessOption(val code: String, val name: String, val stores: List<StoreOption>)

data class StoreOption(val code: String, val name: String)
