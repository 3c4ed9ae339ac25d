/*
 * Part of the plain ERP stand-in (stubs/ErpStub.kt): the product catalogue (products, SKUs,
 * reference lists, images, store pricing, audit metadata) and barcodes (mappings, the unknown-scan
 * queue). It keeps what the app sends in the collections seeded from stubs/seed.json.
 */
package stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import stubs.ErpStub.Call

private val referenceLists = mapOf(
    "product-categories" to "productCategories", "categories" to "productCategories", "brands" to "brands",
    "manufacturers" to "manufacturers", "units-of-measure" to "unitsOfMeasure", "tax-profiles" to "taxProfiles", "suppliers" to "suppliers",
)
private val auditTargets = mapOf("INVENTORY_PRODUCT" to "products", "INVENTORY_SUPPLIER" to "suppliers", "INVENTORY_STOCK_BATCH" to "stockBatches")
private val imageTypes = setOf("image/jpeg", "image/png", "image/webp")

internal fun ErpStub.catalogueRoutes() {
    fun ref(name: String, id: String?) = find(name, id)?.let { json("id" to str(it, "id"), "name" to str(it, "name"), "code" to str(it, "code")) }
    fun product(c: Call, id: String) = find("products", id)?.takeIf { str(it, "businessCode") == c.s.businessCode } ?: notFound("product")
    fun skusOf(productId: String) = rows("productSkus").filter { str(it, "productId") == productId }
    fun skuView(sku: JSONObject) = JSONObject(sku.toString()).put("unit", ref("unitsOfMeasure", str(sku, "unitId"))).put("taxProfile", ref("taxProfiles", str(sku, "taxProfileId")))
    fun productView(p: JSONObject) = JSONObject(p.toString())
        .put("category", ref("productCategories", str(p, "categoryId"))).put("brand", ref("brands", str(p, "brandId")))
        .put("manufacturer", ref("manufacturers", str(p, "manufacturerId")))
        .put("suppliers", JSONArray(strings(p.optJSONArray("supplierIds")).mapNotNull { ref("suppliers", it) }))
        .put("skus", JSONArray(skusOf(str(p, "id")!!).map(::skuView)))
    fun stamp(row: JSONObject, c: Call, created: Boolean) = row.apply {
        val at = Instant.ofEpochMilli(now()).toString()
        if (created) put("createdBy", str(c.user, "displayName")).put("createdAt", at)
        put("modifiedBy", str(c.user, "displayName")).put("modifiedAt", at)
    }
    fun decimal(body: JSONObject, key: String, message: String): BigDecimal =
        body.opt(key)?.toString()?.toBigDecimalOrNull()?.takeIf { it.signum() >= 0 } ?: bad("INVALID_${key.uppercase()}", message)
    /** Checks a SKU body and writes it into sku; the selling price is worked out here again. */
    fun fillSku(sku: JSONObject, body: JSONObject): JSONObject {
        for (key in listOf("unitId" to "unitsOfMeasure", "taxProfileId" to "taxProfiles")) find(key.second, str(body, key.first)) ?: bad("INVALID_REFERENCE", "Select base unit and tax profile.")
        val mrp = decimal(body, "mrp", "Enter a valid MRP.")
        val discount = decimal(body, "discountPercent", "Discount must be between 0 and 100%.").also { if (it > BigDecimal(100)) bad("INVALID_DISCOUNT", "Discount must be between 0 and 100%.") }
        decimal(body, "costPrice", "Enter a non-negative cost price.")
        for (key in listOf("variantName", "size", "colour", "hsnCode", "unitId", "taxProfileId", "costPrice", "mrp", "discountPercent", "weight", "rewardRateOverride", "batchManaged", "expiryManaged")) sku.put(key, body.opt(key) ?: JSONObject.NULL)
        return sku.put("sellingPrice", mrp.multiply(BigDecimal(100).subtract(discount)).divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP))
    }
    fun newSku(productId: String, body: JSONObject): JSONObject {
        val n = rows("productSkus").size + 1
        return insert("productSkus", fillSku(json("productId" to productId, "skuCode" to "SKU-%05d".format(n), "inventoryCode" to "INV-%05d".format(n), "active" to true), body))
    }
    fun fillProduct(p: JSONObject, body: JSONObject): JSONObject {
        val name = str(body, "productName") ?: bad("INVALID_NAME", "Enter a product name.")
        if (find("brands", str(body, "brandId")) == null || find("manufacturers", str(body, "manufacturerId")) == null) bad("INVALID_REFERENCE", "Select or add both brand and manufacturer.")
        str(body, "categoryId")?.let { find("productCategories", it) ?: bad("INVALID_REFERENCE", "The category was not found.") }
        return p.put("productName", name).put("description", body.opt("description") ?: JSONObject.NULL).put("categoryId", body.opt("categoryId") ?: JSONObject.NULL)
            .put("brandId", str(body, "brandId")).put("manufacturerId", str(body, "manufacturerId")).put("supplierIds", body.optJSONArray("supplierIds") ?: JSONArray())
    }

    get("/api/v1/read/inventory/products", need = "PRODUCT_VIEW") { c ->
        val q = c.q("q")?.lowercase()
        val found = ofBusiness("products", c).filter { it.optBoolean("active", true) }.filter { p ->
            q == null || listOf(str(p, "productName"), str(p, "productCode")).plus(skusOf(str(p, "id")!!).map { str(it, "skuCode") }).any { it?.lowercase()?.contains(q) == true }
        }.sortedBy { str(it, "productName") }
        page(found.map(::productView).onEach { it.remove("skus") }, c, 10)
            .put("totalActiveSkus", found.sumOf { p -> skusOf(str(p, "id")!!).count { it.optBoolean("active", true) } })
    }
    get("/api/v1/read/inventory/products/{id}/skus", need = "PRODUCT_VIEW") { c -> JSONArray(skusOf(str(product(c, c.p("id")), "id")!!).map(::skuView)) }
    get("/api/v1/inventory/products/{id}", need = "PRODUCT_VIEW") { c -> productView(product(c, c.p("id"))) }
    post("/api/v1/inventory/products", need = "PRODUCT_CREATE") { c ->
        val skus = objects(c.body.optJSONArray("skus")).ifEmpty { bad("SKU_REQUIRED", "Add the base SKU.") }
        val p = fillProduct(json("businessCode" to c.s.businessCode, "productCode" to "PRD-%05d".format(rows("products").size + 1), "active" to true), c.body)
        skus.forEach { fillSku(JSONObject(), it) }
        insert("products", stamp(p, c, true))
        skus.forEach { newSku(str(p, "id")!!, it) }
        productView(p)
    }
    put("/api/v1/inventory/products/{id}", need = "PRODUCT_UPDATE") { c -> productView(stamp(fillProduct(product(c, c.p("id")), c.body), c, false)) }
    delete("/api/v1/inventory/products/{id}", need = "PRODUCT_DEACTIVATE") { c ->
        val p = product(c, c.p("id"))
        if (!p.optBoolean("active", true)) fail(409, "PRODUCT_INACTIVE", "The product is already removed from the active catalogue.")
        stamp(p.put("active", false), c, false)
        skusOf(c.p("id")).forEach { it.put("active", false) }
        null
    }
    fun sku(c: Call): JSONObject = skusOf(str(product(c, c.p("id")), "id")!!).firstOrNull { str(it, "id") == c.p("skuId") } ?: notFound("SKU")
    post("/api/v1/inventory/products/{id}/skus", need = "PRODUCT_UPDATE") { c -> skuView(newSku(str(product(c, c.p("id")), "id")!!, c.body)) }
    put("/api/v1/inventory/products/{id}/skus/{skuId}", need = "PRODUCT_UPDATE") { c ->
        val s = sku(c)
        if (!s.optBoolean("active", true)) fail(409, "SKU_INACTIVE", "Reactivate the SKU before editing it.")
        skuView(fillSku(s, c.body))
    }
    delete("/api/v1/inventory/products/{id}/skus/{skuId}", need = "PRODUCT_DEACTIVATE") { c ->
        val s = sku(c)
        if (!s.optBoolean("active", true)) fail(409, "SKU_INACTIVE", "The SKU is already inactive.")
        s.put("active", false); null
    }
    post("/api/v1/inventory/products/{id}/skus/{skuId}/reactivate", need = "PRODUCT_DEACTIVATE") { c ->
        val s = sku(c)
        if (s.optBoolean("active", true)) fail(409, "SKU_ACTIVE", "The SKU is already active.")
        skuView(s.put("active", true))
    }

    // Reference lists and their quick create.
    get("/api/v1/inventory/(product-categories|brands|manufacturers|units-of-measure|tax-profiles|suppliers)") { c ->
        val list = rows(referenceLists.getValue(c.groups[0])).filter { c.q("active") != "true" || it.optBoolean("active", true) }
        JSONArray(list.sortedBy { str(it, "name")?.lowercase() })
    }
    for ((kind, need) in listOf("categories" to "PRODUCT_CATEGORY_MANAGE", "brands" to "PRODUCT_BRAND_MANAGE", "manufacturers" to "PRODUCT_MANUFACTURER_MANAGE")) {
        post("/api/v1/inventory/$kind", need = need) { c ->
            val name = str(c.body, "name")?.trim()?.takeIf { it.length <= 120 } ?: bad("INVALID_NAME", "Name is required.")
            val list = referenceLists.getValue(kind)
            if (rows(list).any { str(it, "name").equals(name, ignoreCase = true) }) fail(409, "DUPLICATE_NAME", "$name already exists.")
            insert(list, json("name" to name, "code" to name.uppercase().replace(Regex("[^A-Z0-9]+"), "-").trim('-').take(20), "active" to true, "manufacturerId" to null))
        }
    }

    // Images: bytes kept as Base64 in the "productImages" rows.
    fun imageView(i: JSONObject) = json("id" to str(i, "id"), "primary" to i.optBoolean("primary"), "contentUrl" to "/api/v1/inventory/images/${str(i, "id")}/content", "sourceUrl" to i.opt("sourceUrl"))
    fun imagesOf(productId: String) = rows("productImages").filter { str(it, "productId") == productId }
    fun addImage(productId: String, type: String, bytes: ByteArray, sourceUrl: String? = null): JSONObject {
        if (imagesOf(productId).size >= 8) fail(409, "IMAGE_LIMIT", "A product can have up to 8 images.")
        return insert("productImages", json("productId" to productId, "contentType" to type, "data" to Base64.getEncoder().encodeToString(bytes),
            "primary" to imagesOf(productId).isEmpty(), "sourceUrl" to sourceUrl))
    }
    fun image(c: Call) = find("productImages", c.p("imageId"))?.also { product(c, str(it, "productId")!!) } ?: notFound("image")
    get("/api/v1/inventory/images/product/{id}", need = "PRODUCT_VIEW") { c -> JSONArray(imagesOf(str(product(c, c.p("id")), "id")!!).map(::imageView)) }
    post("/api/v1/inventory/images/product/{id}", need = "PRODUCT_UPDATE|PRODUCT_CREATE") { c ->
        val p = product(c, c.p("id"))
        val (type, bytes) = multipartFile(c.raw, c.exchange.requestHeaders.getFirst("Content-Type").orEmpty()) ?: bad("FILE_REQUIRED", "Choose an image.")
        if (type !in imageTypes) bad("INVALID_IMAGE", "Choose JPG, PNG or WebP images.")
        if (bytes.isEmpty() || bytes.size > 5_242_880) bad("IMAGE_TOO_LARGE", "Each image must be no larger than 5 MB.")
        imageView(addImage(str(p, "id")!!, type, bytes))
    }
    get("/api/v1/inventory/images/{imageId}/content", need = "PRODUCT_VIEW") { c -> image(c).let { ErpStub.Raw(Base64.getDecoder().decode(str(it, "data")), str(it, "contentType")!!) } }
    delete("/api/v1/inventory/images/{imageId}", need = "PRODUCT_UPDATE") { c ->
        val i = image(c)
        remove("productImages", str(i, "id")!!)
        if (i.optBoolean("primary")) imagesOf(str(i, "productId")!!).firstOrNull()?.put("primary", true)
        null
    }
    post("/api/v1/inventory/images/{imageId}/primary", need = "PRODUCT_UPDATE") { c ->
        val i = image(c)
        imagesOf(str(i, "productId")!!).forEach { it.put("primary", str(it, "id") == str(i, "id")) }
        imageView(i)
    }
    // Web search answers from the stored suggestions whose title holds every word of the query.
    get("/api/v1/inventory/product-images/web-search", need = "PRODUCT_UPDATE") { c ->
        val query = c.q("query")?.takeIf { it.length in 2..120 } ?: bad("INVALID_QUERY", "Enter 2 to 120 characters to search.")
        val words = query.lowercase().split(Regex("\\s+"))
        JSONArray(rows("webImageSuggestions").filter { s -> words.all { str(s, "title")!!.lowercase().contains(it) } }.map { s ->
            JSONObject(s.toString()).put("thumbnailUrl", "https://backoffice.example/api/v1/inventory/product-images/web-thumbnails/${str(s, "id")}")
        })
    }
    get("/api/v1/inventory/product-images/web-thumbnails/{id}", ErpStub.Access.PUBLIC) { c -> find("webImageSuggestions", c.p("id"))?.let { ErpStub.Raw(swatch(str(it, "colour")), "image/png") } ?: notFound("image") }
    post("/api/v1/inventory/images/product/{id}/web-results", need = "PRODUCT_UPDATE") { c ->
        val p = product(c, c.p("id"))
        val picked = strings(c.body.optJSONArray("suggestionIds")).ifEmpty { bad("SELECTION_REQUIRED", "Select at least one image.") }
            .map { find("webImageSuggestions", it) ?: bad("UNKNOWN_SUGGESTION", "The suggestion is no longer available. Search again.") }
        if (imagesOf(str(p, "id")!!).size + picked.size > 8) fail(409, "IMAGE_LIMIT", "A product can have up to 8 images.")
        JSONArray(picked.map { imageView(addImage(str(p, "id")!!, "image/png", swatch(str(it, "colour")), str(it, "sourceUrl"))) })
    }

    // Store pricing: one stored row per SKU and store, else the SKU's own MRP and discount.
    get("/api/v1/inventory/store-sku-pricing/{skuId}", need = "INVENTORY_STORE_PRICING_VIEW") { c ->
        val s = find("productSkus", c.p("skuId"))?.also { product(c, str(it, "productId")!!) } ?: notFound("SKU")
        JSONArray(authorizedStores(c, "INVENTORY_STORE_PRICING_VIEW").map { st ->
            val saved = rows("storeSkuPricing").firstOrNull { str(it, "skuId") == str(s, "id") && str(it, "storeId") == str(st, "id") }
            json("storeId" to str(st, "id"), "storeName" to str(st, "name"), "storeCode" to str(st, "code"), "activeStore" to (str(st, "id") == c.s.storeId),
                "enabled" to (saved?.optBoolean("enabled") ?: true), "maximumSaleQuantity" to saved?.opt("maximumSaleQuantity"),
                "tiers" to (saved?.optJSONArray("tiers") ?: JSONArray().put(json("mrp" to s.opt("mrp"), "discountPercent" to s.opt("discountPercent")))))
        })
    }
    put("/api/v1/inventory/store-sku-pricing/{skuId}/stores/{storeId}", need = "INVENTORY_STORE_PRICING_MANAGE") { c ->
        val s = find("productSkus", c.p("skuId"))?.also { product(c, str(it, "productId")!!) } ?: notFound("SKU")
        if (authorizedStores(c, "INVENTORY_STORE_PRICING_MANAGE").none { str(it, "id") == c.p("storeId") }) fail(403, "ACCESS_DENIED", "You cannot price this store.")
        val tiers = objects(c.body.optJSONArray("tiers")).ifEmpty { bad("TIER_REQUIRED", "Add at least one MRP tier.") }
        if (tiers.map { decimal(it, "mrp", "Enter a valid MRP.").setScale(2, RoundingMode.HALF_UP) }.toSet().size != tiers.size) bad("DUPLICATE_TIER", "Each MRP tier must be unique.")
        rows("storeSkuPricing").removeAll { str(it, "skuId") == str(s, "id") && str(it, "storeId") == c.p("storeId") }
        insert("storeSkuPricing", json("skuId" to str(s, "id"), "storeId" to c.p("storeId"), "enabled" to c.body.optBoolean("enabled"),
            "maximumSaleQuantity" to (c.body.opt("maximumSaleQuantity") ?: JSONObject.NULL), "tiers" to JSONArray(tiers)))
    }
    post("/api/v1/inventory/audit-metadata") { c ->
        val list = auditTargets[str(c.body, "targetType")] ?: bad("INVALID_TARGET", "Unknown audit target.")
        JSONArray(strings(c.body.optJSONArray("targetIds")).mapNotNull { find(list, it) }.map { r ->
            json("id" to str(r, "id"), "createdBy" to r.opt("createdBy"), "createdAt" to r.opt("createdAt"), "modifiedBy" to r.opt("modifiedBy"), "modifiedAt" to r.opt("modifiedAt"))
        })
    }

    // ------------------------------------------------------------ barcodes
    fun activeSkus(c: Call) = ofBusiness("products", c).filter { it.optBoolean("active", true) }
        .flatMap { p -> skusOf(str(p, "id")!!).filter { it.optBoolean("active", true) }.map { p to it } }
    fun mappingView(m: JSONObject): JSONObject {
        val s = find("productSkus", str(m, "skuId"))
        return JSONObject(m.toString()).put("skuCode", str(s, "skuCode")).put("productName", str(find("products", str(s, "productId")), "productName"))
            .put("internalBatchCode", str(find("stockBatches", str(m, "batchId")), "internalBatchCode"))
    }
    /** Cursor pages: the cursor is the offset of the next row. */
    fun cursorPage(list: List<JSONObject>, c: Call): JSONObject {
        val from = c.q("cursor")?.toIntOrNull() ?: 0
        val size = (c.q("size")?.toIntOrNull() ?: 20).coerceIn(1, 100)
        return json("content" to list.drop(from).take(size), "nextCursor" to (from + size).takeIf { it < list.size }?.toString())
    }
    fun matches(c: Call, vararg values: String?) = c.q("q")?.lowercase().let { q -> q == null || values.any { it?.lowercase()?.contains(q) == true } }
    /** Checks a mapping body and writes it into m; a primary mapping takes that role from the SKU's others. */
    fun fillMapping(c: Call, m: JSONObject, body: JSONObject): JSONObject {
        val value = str(body, "barcodeValue")?.trim()?.takeIf { it.length <= 80 } ?: bad("INVALID_BARCODE", "Enter a barcode of up to 80 characters.")
        if (str(body, "barcodeType") !in listOf("EAN_13", "EAN_8", "CODE_128", "QR")) bad("INVALID_FORMAT", "Select a barcode format.")
        val quantity = body.opt("conversionQuantity")?.toString()?.toBigDecimalOrNull()?.takeIf { it >= BigDecimal("0.0001") } ?: bad("INVALID_QUANTITY", "Base quantity must be at least 0.0001.")
        if (rows("barcodeMappings").any { it.optBoolean("active", true) && str(it, "barcodeValue") == value && str(it, "id") != str(m, "id") })
            fail(409, "BARCODE_ALREADY_MAPPED", "Barcode $value is already mapped to an active SKU.")
        val primary = body.optBoolean("primaryBarcode")
        if (primary) rows("barcodeMappings").filter { str(it, "skuId") == str(m, "skuId") }.forEach { it.put("primaryBarcode", false) }
        return stamp(m.put("barcodeValue", value).put("barcodeType", str(body, "barcodeType")).put("conversionQuantity", quantity.toPlainString()).put("primaryBarcode", primary), c, false)
    }
    fun newMapping(c: Call, body: JSONObject, value: String?): JSONObject {
        val sku = activeSkus(c).firstOrNull { str(it.second, "id") == str(body, "skuId") }?.second ?: bad("INVALID_SKU", "Select a sellable SKU.")
        val batch = find("stockBatches", str(body, "batchId"))?.takeIf { str(it, "skuId") == str(sku, "id") } ?: bad("INVALID_BATCH", "Select an actual batch.")
        val m = json("skuId" to str(sku, "id"), "batchId" to str(batch, "id"), "active" to true)
        fillMapping(c, m, if (value == null) body else JSONObject(body.toString()).put("barcodeValue", value))
        return insert("barcodeMappings", stamp(m, c, true))
    }
    fun unknown(c: Call) = find("unknownBarcodes", c.p("id"))?.takeIf { str(it, "businessCode") == c.s.businessCode } ?: notFound("unknown barcode")
    fun openUnknown(c: Call) = unknown(c).also { if (str(it, "status") != "OPEN") fail(409, "ALREADY_REVIEWED", "This barcode was already ${str(it, "status")!!.lowercase()}.") }

    get("/api/v1/barcodes/sku-options", need = "BARCODE_VIEW") { c ->
        JSONArray(activeSkus(c).filter { (p, s) -> matches(c, str(p, "productName"), str(s, "skuCode"), str(s, "variantName")) }.take(c.q("limit")?.toIntOrNull() ?: 12).map { (p, s) ->
            json("skuId" to str(s, "id"), "skuCode" to str(s, "skuCode"), "skuName" to listOfNotNull(str(p, "productName"), str(s, "variantName")).joinToString(" "),
                "productName" to str(p, "productName"), "variant" to json("optionValue" to s.opt("variantName")))
        })
    }
    get("/api/v1/barcodes/skus/{skuId}/batches", need = "BARCODE_VIEW") { c ->
        JSONArray(rows("stockBatches").filter {
            str(it, "skuId") == c.p("skuId") && str(it, "storeId") == c.s.storeId && str(it, "status") in listOf("ACTIVE", "EXHAUSTED") &&
                (str(it, "expiryDate")?.let { d -> !java.time.LocalDate.parse(d).isBefore(today()) } ?: true)
        }.map { json("id" to str(it, "id"), "internalBatchCode" to str(it, "internalBatchCode"), "mrp" to it.opt("mrp"), "availableQuantity" to it.opt("availableQuantity")) })
    }
    get("/api/v1/barcodes/mappings", need = "BARCODE_VIEW") { c ->
        val mine = activeSkus(c).map { str(it.second, "id") }.toSet()
        cursorPage(rows("barcodeMappings").filter { str(it, "skuId") in mine }.map(::mappingView)
            .filter { matches(c, str(it, "barcodeValue"), str(it, "skuCode"), str(it, "productName")) }
            .sortedWith(compareBy({ !it.optBoolean("active", true) }, { str(it, "barcodeValue") })), c)
    }
    post("/api/v1/barcodes/mappings", need = "BARCODE_MANAGE") { c -> mappingView(newMapping(c, c.body, null)) }
    put("/api/v1/barcodes/mappings/{id}", need = "BARCODE_MANAGE") { c ->
        val m = find("barcodeMappings", c.p("id")) ?: notFound("barcode mapping")
        if (!m.optBoolean("active", true)) fail(409, "MAPPING_INACTIVE", "The barcode mapping is inactive.")
        mappingView(fillMapping(c, m, c.body))
    }
    delete("/api/v1/barcodes/mappings/{id}", need = "BARCODE_MANAGE") { c ->
        val m = find("barcodeMappings", c.p("id")) ?: notFound("barcode mapping")
        if (!m.optBoolean("active", true)) fail(409, "MAPPING_INACTIVE", "The barcode mapping is already inactive.")
        stamp(m.put("active", false).put("primaryBarcode", false), c, false); null
    }
    get("/api/v1/barcodes/unknown", need = "BARCODE_VIEW") { c ->
        cursorPage(ofBusiness("unknownBarcodes", c).filter { str(it, "status") == "OPEN" && matches(c, str(it, "barcodeValue")) }.sortedByDescending { str(it, "lastSeenAt") }, c)
    }
    post("/api/v1/barcodes/unknown", need = "BARCODE_VIEW") { c ->
        val value = str(c.body, "barcodeValue")?.trim()?.takeIf { it.length <= 80 } ?: bad("INVALID_BARCODE", "Enter a barcode of up to 80 characters.")
        val source = str(c.body, "sourceContext")?.trim()?.takeIf { it.length <= 40 } ?: bad("INVALID_SOURCE", "Enter the scan source (maximum 40 characters).")
        if (rows("barcodeMappings").any { it.optBoolean("active", true) && str(it, "barcodeValue") == value }) fail(409, "BARCODE_ALREADY_MAPPED", "Barcode $value is already mapped to an active SKU.")
        val at = Instant.ofEpochMilli(now()).toString()
        ofBusiness("unknownBarcodes", c).firstOrNull { str(it, "status") == "OPEN" && str(it, "barcodeValue") == value }
            ?.apply { put("occurrenceCount", optInt("occurrenceCount") + 1).put("lastSeenAt", at).put("sourceContext", source) }
            ?: insert("unknownBarcodes", json("businessCode" to c.s.businessCode, "barcodeValue" to value, "sourceContext" to source, "occurrenceCount" to 1, "firstSeenAt" to at, "lastSeenAt" to at, "status" to "OPEN"))
    }
    post("/api/v1/barcodes/unknown/{id}/resolve", need = "BARCODE_QUEUE_RESOLVE") { c ->
        val u = openUnknown(c)
        val m = newMapping(c, c.body, str(u, "barcodeValue"))
        u.put("status", "RESOLVED").put("mappingId", str(m, "id")).put("notes", c.body.opt("notes") ?: JSONObject.NULL)
    }
    post("/api/v1/barcodes/unknown/{id}/dismiss", need = "BARCODE_QUEUE_RESOLVE") { c ->
        openUnknown(c).put("status", "DISMISSED").put("notes", c.body.opt("notes") ?: JSONObject.NULL)
    }
}

/** The first file part of a multipart body: its content type and bytes. */
private fun multipartFile(raw: ByteArray, contentType: String): Pair<String, ByteArray>? {
    val boundary = contentType.substringAfter("boundary=", "").trim('"').takeIf { it.isNotEmpty() } ?: return null
    val text = String(raw, Charsets.ISO_8859_1)
    val start = text.indexOf("--$boundary").takeIf { it >= 0 } ?: return null
    val headersEnd = text.indexOf("\r\n\r\n", start).takeIf { it >= 0 } ?: return null
    val headers = text.substring(start, headersEnd)
    if (!headers.contains("filename=")) return null
    val end = text.indexOf("\r\n--$boundary", headersEnd).takeIf { it >= 0 } ?: return null
    val type = Regex("(?i)Content-Type:\\s*([^\\r\\n]+)").find(headers)?.groupValues?.get(1)?.trim().orEmpty()
    return type to raw.copyOfRange(headersEnd + 4, end)
}

/** A small one-colour PNG, the stand-in's picture for an image found on the web. */
private fun swatch(colour: String?): ByteArray {
    val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
    val rgb = colour?.removePrefix("#")?.toIntOrNull(16) ?: 0x888888
    for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}
