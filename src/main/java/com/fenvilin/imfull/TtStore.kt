/*
 * Keeps an on-disk copy of the timetable in the app's files directory so it can be shown offline.
 * saveSnapshot writes courses and image metadata into one JSON file, cacheImage writes image bytes
 * beside it, and loadSnapshot and localImageFile read them back. The snapshot maps each remote
 * file to its local name, so lookups find the stored bytes. A single draft lives in a subfolder of
 * the same directory, so clearAll removes it too. Read failures return null rather than throwing.
 */
package com.fenvilin.imfull

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 时间表的本地缓存（断网/未登录时仍能看课表）。
 *
 * - snapshot.json：courses（Course 原始 JSON）+ images 元数据。
 * - <safeName>：图片字节，作为本地文件保存。
 */
object TtStore {
    private const val DIR = "tt"
    private const val SNAPSHOT_FILE = "snapshot.json"
    /** 草稿目录：与快照文件分开存放。 */
    private const val DRAFT_DIR = "draft"
    private const val DRAFT_FILE = "draft.json"

    data class Snapshot(
        val savedAt: Long,                 // System.currentTimeMillis
        val courses: List<Course>,
        val images: List<TtImage>,
        val localFiles: Map<String, String>, // file(remote) -> 本地缓存文件名
    )

    /**
     * Creates the tt folder on demand, so every read and write can assume it exists.
     */
    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, DIR)
        if (!d.exists()) d.mkdirs()
        return d
    }

    /**
     * Replaces each character other than letters, digits, dot, underscore and hyphen with an
     * underscore, so "a/b c.png" becomes "a_b_c.png". An empty name becomes "img", and results are
     * cut to 120 characters.
     */
    private fun safeName(remote: String): String {
        val s = remote.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return s.ifEmpty { "img" }.take(120)
    }

    private fun courseToJson(c: Course): JSONObject = JSONObject().apply {
        put("id", c.id); put("day", c.day); put("start", c.start); put("end", c.end)
        put("title", c.title); put("place", c.place); put("teacher", c.teacher)
        put("period", c.period); put("muted", c.muted); put("kind", c.kind)
        put("deadline", c.deadline); put("createdAt", c.createdAt); put("source", c.source)
    }

    /**
     * Rebuilds and overwrites the whole snapshot on each call. runCatching swallows any failure,
     * so callers get no signal.
     */
    fun saveSnapshot(ctx: Context, courses: List<Course>, images: List<TtImage>, localFiles: Map<String, String>) {
        runCatching {
            val root = JSONObject()
            root.put("savedAt", System.currentTimeMillis())
            val arr = JSONArray().apply { courses.forEach { put(courseToJson(it)) } }
            root.put("courses", arr)
            val imgArr = JSONArray().apply {
                images.forEach { i ->
                    put(JSONObject().apply {
                        put("id", i.id); put("file", i.file); put("mime", i.mime)
                        put("createdAt", i.createdAt)
                        // localFile is written only for images that have an entry in localFiles.
                        // loadSnapshot reads it back into the same map, keyed by file.
                        localFiles[i.file]?.let { put("localFile", it) }
                    })
                }
            }
            root.put("images", imgArr)
            File(dir(ctx), SNAPSHOT_FILE).writeText(root.toString(), Charsets.UTF_8)
        }
    }

    fun loadSnapshot(ctx: Context): Snapshot? { return try {
        val f = File(dir(ctx), SNAPSHOT_FILE)
        if (!f.exists()) return null
        val root = JSONObject(f.readText(Charsets.UTF_8))
        // A snapshot with no courses array counts as absent, even if images are present.
        val arr = root.optJSONArray("courses") ?: return null
        val courses = ArrayList<Course>()
        for (i in 0 until arr.length()) courses.add(Course.fromJson(arr.optJSONObject(i)))
        val images = ArrayList<TtImage>()
        val localFiles = HashMap<String, String>()
        root.optJSONArray("images")?.let { imgArr ->
            for (i in 0 until imgArr.length()) {
                val o = imgArr.optJSONObject(i) ?: continue
                images.add(TtImage.fromJson(o))
                // optString returns an empty string for a missing key, so images with no cached
                // copy stay out of localFiles.
                o.optString("localFile").takeIf { it.isNotEmpty() }
                    ?.let { localFiles[o.optString("file")] = it }
            }
        }
        Snapshot(root.optLong("savedAt", 0), courses, images, localFiles)
    } catch (e: Exception) {
        null
    } }

    fun cacheImage(ctx: Context, remoteFile: String, bytes: ByteArray): String {
        val name = safeName(remoteFile)
        File(dir(ctx), name).writeBytes(bytes)
        return name
    }

    /**
     * Parses the full snapshot on every call. It falls back to safeName, so bytes saved by
     * cacheImage are found even before a snapshot records them.
     */
    fun localImageFile(ctx: Context, remoteFile: String): File? {
        val snap = loadSnapshot(ctx)
        val name = snap?.localFiles?.get(remoteFile) ?: safeName(remoteFile)
        val f = File(dir(ctx), name)
        return if (f.exists()) f else null
    }

    fun clearAll(ctx: Context) {
        runCatching {
            // Deletes everything inside tt, including the draft subfolder.
            dir(ctx).listFiles()?.forEach { it.deleteRecursively() }
            dir(ctx)
        }
    }

    // ==== 草稿 ====
    //
    // 只保留最近一张草稿。

    data class Draft(
        val dataUrl: String,
        val sourceHint: String,
        val savedAt: Long,
        val replaceId: String = "",
    )

    private fun draftDir(ctx: Context): File {
        val d = File(dir(ctx), DRAFT_DIR)
        if (!d.exists()) d.mkdirs()
        return d
    }

    /**
     * Overwrites the single draft file, so only the latest draft survives. Unlike saveSnapshot,
     * write errors reach the caller.
     */
    fun saveDraft(ctx: Context, dataUrl: String, sourceHint: String, replaceId: String = ""): String {
        val root = JSONObject()
            .put("dataUrl", dataUrl)
            .put("sourceHint", sourceHint)
            .put("replaceId", replaceId)
            .put("savedAt", System.currentTimeMillis())
        val f = File(draftDir(ctx), DRAFT_FILE)
        f.writeText(root.toString(), Charsets.UTF_8)
        return f.absolutePath
    }

    /** 取出最近一次保存的草稿；无 / 解析失败 → null。 */
    fun loadDraft(ctx: Context): Draft? { return try {
        val f = File(draftDir(ctx), DRAFT_FILE)
        if (!f.exists()) return null
        val root = JSONObject(f.readText(Charsets.UTF_8))
        val dataUrl = root.optString("dataUrl")
        // A draft with no dataUrl is treated as no draft at all.
        if (dataUrl.isEmpty()) return null
        Draft(
            dataUrl = dataUrl,
            sourceHint = root.optString("sourceHint"),
            savedAt = root.optLong("savedAt", 0),
            replaceId = root.optString("replaceId"),
        )
    } catch (e: Exception) {
        null
    } }

    fun clearDraft(ctx: Context) {
        runCatching { File(draftDir(ctx), DRAFT_FILE).delete() }
    }
}
