/*
 * Holds one canteen window entry and builds it from JSON, using defaults for absent fields.
 */
package com.fenvilin.imfull

import org.json.JSONObject

data class CanteenDish(
    val window: String,
    val file: String,
    val mime: String,
    val updatedAt: Long,
) {
    companion object {
        fun fromJson(o: JSONObject?): CanteenDish {
            // A null object gives empty strings and updatedAt 0, so the adapter shows a blank time
            // and loads no image.
            if (o == null) return CanteenDish("", "", "", 0)
            return CanteenDish(
                o.optString("window"),
                o.optString("file"),
                o.optString("mime"),
                o.optLong("updatedAt", 0),
            )
        }
    }
}
