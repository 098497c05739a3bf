/*
 * Builds one image record from a JSON object; a null object yields an all-empty record with
 * createdAt 0, and a missing mime falls back to "image/jpeg".
 */
package com.fenvilin.imfull

import org.json.JSONObject

data class TtImage(val id: String, val file: String, val mime: String, val createdAt: Long) {
    companion object {
        fun fromJson(o: JSONObject?): TtImage = if (o == null) TtImage("", "", "", 0L) else TtImage(
            o.optString("id"), o.optString("file"), o.optString("mime", "image/jpeg"), o.optLong("createdAt", 0L)
        )
    }
}
