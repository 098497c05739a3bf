package com.fenvilin.imfull

// IM 会话
data class Conv(val key: String,
                val type: String,
                var title: String,
                var sub: String,            // 副标题（无最后一条消息时显示）
                var lastText: String,
                var ts: Long, var unread: Int,
                var peerName: String?, var roomId: String?)
