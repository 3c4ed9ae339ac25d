package com.renvedex.erp.android.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared Compose lambda instances used by the team screen.
 */
@Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
object `ComposableSingletons$TeamScreenKt` {
    /**
     * Each value is built once when the object loads and reused, so callers get the same lambda
     * instance on every recomposition. The first argument is the key Compose uses to identify this
     * lambda's group and must stay distinct from the other keys here. Passing false makes the
     * instance untracked.
     */
    internal val lambda_1: (Composer, Int) -> Unit =
        composableLambdaInstance(1555848676, false, `ComposableSingletons$TeamScreenKt$1`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda_2: (Composer, Int) -> Unit =
        composableLambdaInstance(-868271539, false, `ComposableSingletons$TeamScreenKt$5`.INSTANCE) as (Composer, Int) -> Unit
    /**
     * The cast must match the receiver type the target expects: ColumnScope here, LazyItemScope
     * and RowScope below. A mismatch fails only when the lambda is invoked.
     */
    internal val lambda_3: (ColumnScope, Composer, Int) -> Unit =
        composableLambdaInstance(-401309609, false, `ComposableSingletons$TeamScreenKt$6`.INSTANCE) as (ColumnScope, Composer, Int) -> Unit
    internal val lambda_4: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(-497434055, false, `ComposableSingletons$TeamScreenKt$7`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit
    internal val lambda_5: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(2106435784, false, `ComposableSingletons$TeamScreenKt$8`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda_6: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-769102178, false, `ComposableSingletons$TeamScreenKt$9`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda_7: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-163293753, false, `ComposableSingletons$TeamScreenKt$10`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda_8: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-175240058, false, `ComposableSingletons$TeamScreenKt$11`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda_9: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1951736647, false, `ComposableSingletons$TeamScreenKt$12`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    /**
     * The numbering of the lambdas and of their bodies differs, so this one uses body 2. Keep each
     * pairing as written when editing.
     */
    internal val lambda_10: (Composer, Int) -> Unit =
        composableLambdaInstance(-914815648, false, `ComposableSingletons$TeamScreenKt$2`.INSTANCE) as (Composer, Int) -> Unit
    internal val lambda_11: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1916576550, false, `ComposableSingletons$TeamScreenKt$3`.INSTANCE) as (RowScope, Composer, Int) -> Unit
    internal val lambda_12: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-466990012, false, `ComposableSingletons$TeamScreenKt$4`.INSTANCE) as (RowScope, Composer, Int) -> Unit
}
