/*
 * Describes an applicant and builds one from JSON, using an empty string or 0 for any missing
 * field.
 */
package com.fenvilin.imfull

import org.json.JSONArray
import org.json.JSONObject

/**
 * 申请者信息。fromJson 依次兼容 sid / studentId / id 三种学号字段名。
 */
data class Applicant(
    val sid: String = "",
    val name: String = "",
    val major: String = "",
    val className: String = "",
    val ts: Long = 0L
) {
    companion object {
        fun fromJson(o: JSONObject?): Applicant {
            // A null object yields an applicant with every field at its default.
            if (o == null) return Applicant()
            // The next key is tried only when the earlier one is missing or empty:
            // {"studentId":"","id":"7"} gives sid "7".
            val sid = o.optString("sid").ifEmpty {
                o.optString("studentId").ifEmpty { o.optString("id") }
            }
            return Applicant(
                sid = sid,
                name = o.optString("name"),
                major = o.optString("major"),
                className = o.optString("className"),
                ts = o.optLong("ts", 0)
            )
        }
    }
}

/** 逐项解析申请者数组；非对象的元素解析为空 Applicant。 */
fun JSONArray.toApplicantList(): List<Applicant> = (0 until length()).map { Applicant.fromJson(optJSONObject(it)) }
