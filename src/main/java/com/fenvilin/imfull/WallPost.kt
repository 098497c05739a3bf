/*
 * One campus-wall post with its replies. liked is the viewer's own like, and admin is true when
 * the viewer may edit and delete the post (an admin or its author).
 */
package com.fenvilin.imfull

data class WallPost(
    val id: String,
    val name: String,
    val text: String,
    val ts: Long,
    val likes: Int,
    val liked: Boolean,
    val admin: Boolean,
    val replies: List<Reply>
) {
    data class Reply(val name: String, val text: String)
}
