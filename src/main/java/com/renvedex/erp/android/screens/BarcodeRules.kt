/*
 * Checks barcode form input and builds JSON request bodies, either to map a barcode to a SKU and
 * batch or to report an unknown scan. Checks run in order and throw IllegalArgumentException with
 * a message for the user, so only the first bad field is reported.
 */
package com.renvedex.erp.android.screens

import java.math.BigDecimal
import org.json.JSONObject

/**
 * Each pair holds the barcodeType value and a label, and validation matches only the first
 * element.
 */
val barcodeFormats = listOf("EAN_13" to "EAN-13", "EAN_8" to "EAN-8", "CODE_128" to "Code-128", "QR" to "QR")
fun barcodeMappingBody(skuId:String,batchId:String,value:String,format:String,quantity:String,primary:Boolean): JSONObject {
    val normalized = value.trim()
    if (skuId.isBlank()) throw IllegalArgumentException("Select a sellable SKU.")
    if (batchId.isBlank()) throw IllegalArgumentException("Select an actual batch.")
    if (normalized.isBlank() || normalized.length>80) throw IllegalArgumentException("Enter a barcode of up to 80 characters.")
    if (barcodeFormats.none{it.first==format}) throw IllegalArgumentException("Select a barcode format.")
    val parsed = quantity.trim().toBigDecimalOrNull()
    // Trailing zeros don't count toward the scale, so "1.5000" has scale 1 and passes, while
    // "2.12345" fails.
    if (parsed==null || parsed<BigDecimal("0.0001") || parsed.stripTrailingZeros().scale()>4) throw IllegalArgumentException("Base quantity must be at least 0.0001 with up to 4 decimal places.")
    // toPlainString sends exponent input such as "1E+3" as "1000".
    return JSONObject().put("skuId",skuId).put("batchId",batchId).put("barcodeValue",normalized).put("barcodeType",format).put("conversionQuantity",parsed.toPlainString()).put("primaryBarcode",primary)
}
fun unknownBarcodeBody(value:String,source:String): JSONObject {
    if (value.trim().isBlank() || value.trim().length>80) throw IllegalArgumentException("Enter a barcode of up to 80 characters.")
    if (source.trim().isBlank() || source.trim().length>40) throw IllegalArgumentException("Enter the scan source (maximum 40 characters).")
    return JSONObject().put("barcodeValue",value.trim()).put("sourceContext",source.trim())
}
