package com.renvedex.erp.android.screens

import kotlin.jvm.internal.Lambda

/**
 * Returns null for every item, so no item gets its own content type.
 */
object NullContentType : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
