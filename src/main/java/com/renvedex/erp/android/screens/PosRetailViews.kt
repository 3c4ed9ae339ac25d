/*
 * Renders retail point-of-sale building blocks in Compose: a catalogue product tile, a cart line
 * with a quantity stepper, and a tappable cart option row, plus a currency formatter that all of
 * them use for prices. Product and cart rows arrive as raw JSONObjects and are read with opt
 * accessors, so a missing field shows as empty text instead of throwing. Images come through the
 * view model, and only for touch POS image paths. Quantity edits and removals go back to the
 * caller through callbacks, so these composables hold no cart state beyond a loaded bitmap.
 */
package com.renvedex.erp.android.screens

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renvedex.erp.android.ErpViewModel
import com.renvedex.erp.designsystem.ModulesIcon
import com.renvedex.erp.designsystem.retailIvory
import com.renvedex.erp.designsystem.retailLine
import com.renvedex.erp.designsystem.retailMuted

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Any value is parsed through its toString into a BigDecimal; null or unparsable input yields a
 * dash. Indian-English currency formatting keeps up to two fraction digits but forces none, so 250
 * prints with no trailing ".00". A new formatter is built on every call.
 */
fun money(value: Any?): String {
    val decimal = value?.toString()?.toBigDecimalOrNull() ?: return "—"
    return NumberFormat.getCurrencyInstance(Locale("en", "IN")).apply {
        minimumFractionDigits = 0
        maximumFractionDigits = 2
    }.format(decimal)
}

@Composable
fun ProductImage(path: String, vm: ErpViewModel, modifier: Modifier = Modifier) {
    // Keyed on server, path and user, so a change to any of them resets the bitmap to null. This
    // stops an image from a previous server or user from lingering while the new one loads.
    val bitmap = remember(vm.server, path, vm.identity?.userId) { mutableStateOf<Bitmap?>(null) }
    // Uses the same keys as the remembered state, so the load restarts exactly when the state was
    // reset.
    LaunchedEffect(path, vm.server, vm.identity?.userId) {
        // Only images served by the touch POS endpoint are loaded.
        if (!path.startsWith("/api/v1/touch-pos/images/")) return@LaunchedEffect
        // Cancellation is rethrown so a key change or leaving composition still stops the
        // coroutine. Any other failure clears the bitmap and shows the placeholder.
        try {
            bitmap.value = vm.productImage(path)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            bitmap.value = null
        }
    }
    // The placeholder icon appears while loading, after a failed load, and for paths outside the
    // touch POS image endpoint.
    Box(modifier, contentAlignment = Alignment.Center) {
        bitmap.value?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } ?: Box(
            Modifier
                .size(36.dp)
                .background(retailLine.copy(alpha = 0.45f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) { ModulesIcon(tint = retailMuted) }
    }
}

@Composable
fun ProductTile(product: JSONObject, vm: ErpViewModel, canSelect: Boolean, click: () -> Unit) {
    // A missing batches array becomes an empty list, which the tile treats as out of stock.
    val batches = product.optJSONArray("batches")?.objects().orEmpty()
    // The tile is tappable only when the caller allows selection and at least one batch exists.
    // With no batches, the tile stays disabled even if canSelect is true.
    val available = canSelect && batches.isNotEmpty()
    Surface(
        onClick = click,
        enabled = available,
        shape = RoundedCornerShape(8.dp),
        color = retailIvory,
        border = BorderStroke(1.dp, retailLine),
    ) {
        // Two fixed lines for the name keep tiles the same height in a grid, whatever the name
        // length.
        Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            ProductImage(
                product.optString("imageUrl"),
                vm,
                Modifier.fillMaxWidth().height(70.dp),
            )
            Text(
                product.optString("name"),
                fontSize = 12.sp,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp,
            )
            // A blank variant falls back to the unit code.
            Text(
                product.optString("variant").ifBlank { product.optString("unitCode") },
                color = retailMuted,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // With exactly one batch, its rate is shown as the price. With several batches, a
            // prompt appears instead of a single figure.
            Text(
                when {
                    batches.isEmpty() -> "Out of stock"
                    batches.size == 1 -> money(batches[0].opt("rate"))
                    else -> "Choose batch"
                },
                fontWeight = FontWeight.SemiBold,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * The line total arrives separately as amount and is only formatted here. Both the text field and
 * the stepper buttons report a new quantity as a string through the quantity callback.
 */
@Composable
fun CartLine(
    row: JSONObject,
    amount: Any?,
    vm: ErpViewModel,
    enabled: Boolean,
    quantity: (String) -> Unit,
    remove: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ProductImage(
            row.optString("imageUrl"),
            vm,
            Modifier
                .size(54.dp)
                .background(retailIvory, RoundedCornerShape(6.dp)),
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    row.optString("name"),
                    Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                )
                Text(money(row.opt("rate")), fontSize = 12.sp)
            }
            // A blank variant falls back to the batch value.
            Text(
                row.optString("variant").ifBlank { row.optString("batch") },
                color = retailMuted,
                fontSize = 11.sp,
                maxLines = 1,
            )
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = retailIvory,
                    border = BorderStroke(1.dp, retailLine),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Trace of the decrement: "2.5" becomes "1.5" and "3.0" becomes "2". A
                        // quantity of "1" or lower reaches zero or below and calls remove instead.
                        // Text that does not parse makes the tap do nothing.
                        Box(
                            Modifier
                                .size(36.dp)
                                .clickable(enabled = enabled) {
                                    // Decrementing to zero or below removes the line.
                                    row.optString("quantity").toBigDecimalOrNull()?.let {
                                        val value = it - BigDecimal.ONE
                                        if (value.signum() <= 0) remove() else quantity(value.stripTrailingZeros().toPlainString())
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("−", color = retailMuted, fontSize = 19.sp)
                        }
                        // Every keystroke goes straight to the quantity callback without
                        // validation, so the caller may receive partial or non-numeric text. The
                        // field shows the row's quantity, so typed text appears only after the
                        // caller updates the row.
                        BasicTextField(
                            row.optString("quantity"),
                            quantity,
                            Modifier.widthIn(min = 30.dp, max = 62.dp).padding(horizontal = 3.dp),
                            enabled = enabled,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            textStyle = TextStyle(fontSize = 13.sp, textAlign = TextAlign.Center),
                        )
                        // Increment follows the same parse rule as decrement, with no upper bound.
                        // For example, "2.50" becomes "3.5".
                        Box(
                            Modifier
                                .size(36.dp)
                                .clickable(enabled = enabled) {
                                    row.optString("quantity").toBigDecimalOrNull()?.let {
                                        quantity((it + BigDecimal.ONE).stripTrailingZeros().toPlainString())
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+", color = retailMuted, fontSize = 19.sp)
                        }
                    }
                }
                // Shows a dash when the caller passes a null or unparsable amount.
                Text(money(amount), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            }
        }
    }
}

/**
 * The whole row is one click target running action. The subtitle line appears only when one is
 * given. The trailing slot is placed after the text column, which takes the remaining width.
 */
@Composable
fun CartOption(
    label: String,
    icon: ImageVector,
    action: () -> Unit,
    subtitle: String? = null,
    trailing: @Composable () -> Unit = {},
) {
    Surface(
        onClick = action,
        shape = RoundedCornerShape(7.dp),
        color = retailIvory,
        border = BorderStroke(1.dp, retailLine),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Icon(icon, null, Modifier.size(21.dp), tint = retailMuted)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(label, fontSize = 12.sp)
                subtitle?.let {
                    Text(
                        it,
                        fontSize = 12.sp,
                        color = retailMuted,
                    )
                }
            }
            trailing()
        }
    }
}
