/*
 * Holds the team screen's fixed text slots as values of one Kotlin object, so each lambda is built
 * once, when the object is first accessed, and is then reused on every recomposition. Each value
 * draws a single Text, and its receiver type decides which kind of slot it can fill.
 */
package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared Compose lambda instances used by the team screen; the lambdas of one parameter are plain
 * composable lambdas, as in MainActivityComposables.
 */
@Suppress("UNCHECKED_CAST")
object TeamScreenLabels {
    /**
     * Passing false makes the wrapper untracked. The cast gives back the plain composable function
     * type that callers pass.
     */
    internal val backLabel: @Composable () -> Unit =
        composableLambdaInstance(1555848676, false, @Composable { Text("←") }) as @Composable () -> Unit
    internal val accessAndRolesTitle: @Composable () -> Unit =
        composableLambdaInstance(-868271539, false, @Composable { Text("Access & roles") }) as @Composable () -> Unit
    /**
     * The ColumnScope receiver means this only fits content slots of column-scoped layouts.
     */
    internal val noMembersText: @Composable ColumnScope.() -> Unit =
        @Composable { Text("No team members found.") }
    /**
     * The LazyItemScope receiver ties this to an item inside a lazy list.
     */
    internal val teamMembersTitle: @Composable LazyItemScope.() -> Unit =
        @Composable { Text("Team members") }
    /**
     * The RowScope receiver lets this serve as row-scoped content, such as the body of a Material3
     * Button.
     */
    internal val editLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Edit") }
    internal val previousLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Previous") }
    internal val nextLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Next") }
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }
    internal val closeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Close") }
    internal val reloadIcon: @Composable () -> Unit =
        composableLambdaInstance(-914815648, false, @Composable { Text("↻") }) as @Composable () -> Unit
    internal val reloadLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Reload") }
    internal val removeLabel: @Composable RowScope.() -> Unit =
        @Composable { Text("Remove") }
}
