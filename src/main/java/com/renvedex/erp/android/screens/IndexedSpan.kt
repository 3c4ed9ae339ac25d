/*
 * Turns a grid span rule for items into a lookup by list index, running the rule inside the span
 * scope the grid provides.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class IndexedSpan(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws, as any List access does.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(items[index])
}
