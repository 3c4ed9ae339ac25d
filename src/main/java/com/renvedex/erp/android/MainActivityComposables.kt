package com.renvedex.erp.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvedex.erp.designsystem.BarcodeIcon
import com.renvedex.erp.designsystem.ModulesIcon

/**
 * The lambdas of one or more parameters are plain composable lambdas: wrapped again in
 * composableLambdaInstance, Kotlin's function-type cast would take them for functions of two
 * parameters and fail when they are drawn.
 *
 * MainActivity에서 쓰는 컴포저블 람다를 한 번만 생성해 두고 재사용한다.
 * 각 람다는 고정된 키로 만든 `composableLambdaInstance`이다.
 */
@Suppress("UNCHECKED_CAST")
object MainActivityComposables {
    /**
     * Empty row content, built once with a fixed key so every recomposition reuses the same
     * instance instead of allocating a new lambda.
     */
    internal val emptyRowContent: @Composable RowScope.() -> Unit =
        @Composable { }

    internal val blankRowContent: @Composable RowScope.() -> Unit =
        @Composable { }

    // 상단 바 타이틀
    internal val topBarTitle: @Composable () -> Unit =
        composableLambdaInstance(-1541149786, false, @Composable {
            Text(
                text = "Mini ERP",
                modifier =
                    Modifier
                        .semantics(mergeDescendants = false) {
                            // Marks the title as a heading for accessibility services;
                            // mergeDescendants is false, so the text keeps its own semantics node
                            // instead of absorbing children.
                            heading()
                        },
            )
        }) as @Composable () -> Unit

    internal val rfidProcessTitle: @Composable () -> Unit =
        composableLambdaInstance(-818845309, false, @Composable {
            Text("RFID 작업 표준 프로세스")
        }) as @Composable () -> Unit

    /**
     * Empty slot content; passing this instead of a fresh lambda keeps the argument stable across
     * recompositions.
     */
    internal val emptyContent: @Composable () -> Unit =
        composableLambdaInstance(1576205508, false, @Composable {})
            as @Composable () -> Unit

    // 내비게이션 아이콘
    internal val backToModulesIcon: @Composable () -> Unit =
        composableLambdaInstance(-578602446, false, @Composable {
            // The back arrow is auto-mirrored, so it flips in right-to-left layouts; the
            // description "All modules" is what screen readers announce, not the arrow shape.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "All modules",
            )
        }) as @Composable () -> Unit

    // 하단 탭 아이콘 (전달된 색으로 칠함)
    internal val dashboardTabIcon: @Composable (Color) -> Unit =
        @Composable { color: Color ->
            Icon(
                imageVector = Icons.Outlined.Home,
                contentDescription = null,
                modifier = Modifier.size(21.dp),
                tint = color,
            )
        }

    /**
     * Same tab-icon shape as the Home icon: the caller supplies the tint, so the selected or
     * unselected color is decided outside this lambda.
     */
    internal val posTabIcon: @Composable (Color) -> Unit =
        @Composable { color: Color ->
            BarcodeIcon(tint = color)
        }

    /**
     * Same tinting rule as the other tab icons: the color comes from the caller.
     */
    internal val modulesTabIcon: @Composable (Color) -> Unit =
        @Composable { color: Color ->
            ModulesIcon(tint = color)
        }
}
