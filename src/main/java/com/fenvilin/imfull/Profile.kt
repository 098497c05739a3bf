/*
 * Builds a Profile from a JSON object. A null object gives an empty name and null optional fields.
 * The student number falls back through three keys and keeps the first non-empty value.
 */
package com.fenvilin.imfull

import org.json.JSONArray
import org.json.JSONObject

/** 用户身份数据，从 JSON 对象解析 */
data class Profile(
    val name: String,
    val className: String?,
    val major: String?,
    val sex: String?,
    /** 学号（缺省为空串） */
    val sid: String = ""
) {
    companion object {
        fun fromJson(o: JSONObject?): Profile {
            if (o == null) return Profile("", null, null, null)
            // 学号字段依次尝试 sid / studentId / id
            var sid = o.optString("sid")
            if (sid.isEmpty()) sid = o.optString("studentId")
            if (sid.isEmpty()) sid = o.optString("id")
            // optString returns an empty string for absent keys, so for a non-null object the
            // optional fields come out as empty strings, not null; only the null-object branch
            // yields nulls.
            return Profile(
                name = o.optString("name"),
                className = o.optString("className"),
                major = o.optString("major"),
                sex = o.optString("sex"),
                sid = sid
            )
        }
    }
}

/** 逐项解析用户数组；非对象的元素解析为空 Profile。 */
fun JSONArray.toProfileList(): List<Profile> = (0 until length()).map { Profile.fromJson(optJSONObject(it)) }
