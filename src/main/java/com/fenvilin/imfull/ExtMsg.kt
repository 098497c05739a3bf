/*
 * One message relayed from an outside channel (WeChat, DingTalk, Chaoxing...). fromJson reads the
 * "msg" object of an ext-message frame; a null object or a missing field gives an empty value.
 */
package com.fenvilin.imfull

import org.json.JSONObject

data class ExtMsg(
    val id: String,
    val channel: String,
    val title: String,
    val text: String,
    /** 静默消息：只进会话，不弹通知 */
    val quiet: Boolean
) {
    companion object {
        fun fromJson(o: JSONObject?): ExtMsg = ExtMsg(
            id = o?.optString("id").orEmpty(),
            channel = o?.optString("channel").orEmpty(),
            title = o?.optString("title").orEmpty(),
            text = o?.optString("text").orEmpty(),
            quiet = o?.optBoolean("quiet", false) ?: false
        )
    }
}
