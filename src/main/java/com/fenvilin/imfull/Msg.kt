/*
 * Holds one chat message with sender, optional target and room, timestamp, flags, and attachment
 * details.
 */
package com.fenvilin.imfull

/**
 * Only read is a var, so it can change after creation; attachment fields default to empty or zero.
 */
data class Msg(
    val id: String,
    val kind: String,
    val from: Profile,
    val to: String?,
    val text: String,
    val ts: Long,
    val roomId: String?,
    var read: Boolean,
    val ai: Boolean,
    val mine: Boolean,
    val msgType: String = "",
    val attName: String = "",
    val attSize: Long = 0,
    val attFile: String = "",
    val attDuration: Int = 0
)
