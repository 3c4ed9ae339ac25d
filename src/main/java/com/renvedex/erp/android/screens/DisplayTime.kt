/*
 * Turns ISO-8601 timestamp strings into readable English text and returns any input that fails to
 * parse unchanged.
 */
package com.renvedex.erp.android.screens

import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

fun formatTimestamp(value: String, zone: ZoneId = ZoneId.systemDefault()): String {
    if (value.length < 16 || value.getOrNull(10) != 'T') return value
    val formatter = DateTimeFormatter.ofPattern("dd MMM yyyy, h:mm a", Locale.ENGLISH)
    // Values with an offset are shifted into zone; values without one are formatted as written,
    // with no zone change.
    return runCatching { OffsetDateTime.parse(value).atZoneSameInstant(zone).format(formatter) }
        .getOrElse { runCatching { LocalDateTime.parse(value).format(formatter) }.getOrDefault(value) }
}

fun String.formatTimestamp(): String = formatTimestamp(this)
