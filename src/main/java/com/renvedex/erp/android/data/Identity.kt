package com.renvedex.erp.android.data

/**
 * The signed-in user as /auth/me reports it; store is the store name and permissions the
 * authority codes.
 */
data class Identity(
    val displayName: String,
    val store: String,
    val storeId: String,
    val permissions: Set<String>,
    val locked: Boolean,
    val passwordChange: Boolean,
    val userId: String,
)
