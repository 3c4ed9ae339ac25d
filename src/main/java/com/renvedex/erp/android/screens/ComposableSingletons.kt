package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared Compose lambda instances used by the team screen. Named apart from the compiler's own
 * ComposableSingletons class for TeamScreen.kt, whose JVM name this would repeat; the lambdas of
 * one parameter are plain composable lambdas, as in ComposableSingletons$MainActivityKt.
 */
@Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
object TeamScreenComposableSingletons {
    /**
     * Each value is built once when the object loads and reused, so callers get the same lambda
     * instance on every recomposition. The first argument is the key Compose uses to identify this
     * lambda's group and must stay distinct from the other keys here. Passing false makes the
     * instance untracked.
     */
    internal val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(1555848676, false, @Composable { Text("←") }) as @Composable () -> Unit
    internal val lambda_2: @Composable () -> Unit =
        composableLambdaInstance(-868271539, false, @Composable { Text("Access & roles") }) as @Composable () -> Unit
    /**
     * The cast must match the receiver type the target expects: ColumnScope here, LazyItemScope
     * and RowScope below. A mismatch fails only when the lambda is invoked.
     */
    internal val lambda_3: @Composable ColumnScope.() -> Unit =
        @Composable { Text("No team members found.") }
    internal val lambda_4: @Composable LazyItemScope.() -> Unit =
        @Composable { Text("Team members") }
    internal val lambda_5: @Composable RowScope.() -> Unit =
        @Composable { Text("Edit") }
    internal val lambda_6: @Composable RowScope.() -> Unit =
        @Composable { Text("Previous") }
    internal val lambda_7: @Composable RowScope.() -> Unit =
        @Composable { Text("Next") }
    internal val lambda_8: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }
    internal val lambda_9: @Composable RowScope.() -> Unit =
        @Composable { Text("Close") }
    /**
     * The numbering of the lambdas and of their bodies differs, so this one uses body 2. Keep each
     * pairing as written when editing.
     */
    internal val lambda_10: @Composable () -> Unit =
        composableLambdaInstance(-914815648, false, @Composable { Text("↻") }) as @Composable () -> Unit
    internal val lambda_11: @Composable RowScope.() -> Unit =
        @Composable { Text("Reload") }
    internal val lambda_12: @Composable RowScope.() -> Unit =
        @Composable { Text("Remove") }
}
