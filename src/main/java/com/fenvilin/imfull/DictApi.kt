/*
 * Looks up English words in a dictionary that is downloaded once and held in memory. lookup
 * normalises and splits the query, then calls the synchronized load, which tries each host in turn
 * and saves either the parsed list or a failure flag in shared volatile state. Each token is
 * matched exactly first, then through suffix-derived candidates. The first hit for each headword
 * is kept, and collection stops once the hit count reaches the limit.
 */
package com.fenvilin.imfull

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * Dictionary backed by an ECDICT seed fetched from DICT_PATH on the first lookup.
 * Loads once per process; after that, lookup is pure in-memory.
 */
object DictApi {
    /**
     * matchType is only ever "exact", set while loading, or "inflection", set by lookup through
     * copy.
     */
    data class DictHit(val headword: String, val pos: String, val gloss: String, val matchType: String)

    private const val DICT_PATH = "/lib/dict/ecdict-seed.json"
    private const val TAG = "DictApi"
    // At most this many distinct word hits per query.
    private const val MAX_WORD_HITS = 3

    /**
     * Once either field is set, load returns straight away, so each process fetches at most once.
     * After a failed fetch, lookups return empty for the rest of the process.
     */
    @Volatile private var cache: List<DictHit>? = null
    @Volatile private var loadFailed = false

    // Hosts tried in order until one serves the dictionary.
    private val bases = System.getProperty("imfull.base")?.let { listOf(it) } ?: listOf("https://dict.example", "https://alt.dict.example")

    /**
     * Synchronized, so concurrent first lookups do not fetch twice; a waiting caller finds the
     * cache already filled.
     */
    @Synchronized
    private fun load(): List<DictHit> {
        cache?.let { return it }
        if (loadFailed) return emptyList()
        for (base in bases) {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL("$base$DICT_PATH").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 8000
                }
                // On a non-2xx status the loop moves to the next host; the finally block still
                // disconnects.
                if (conn.responseCode !in 200..299) continue
                val body = BufferedReader(
                    InputStreamReader(conn.inputStream, StandardCharsets.UTF_8)
                ).readText()
                val root = JSONObject(body)
                // If "entries" is missing, an empty list is cached as a success, so later lookups
                // return empty without retrying.
                val entries = root.optJSONArray("entries") ?: JSONArray()
                val list = ArrayList<DictHit>(entries.length())
                for (i in 0 until entries.length()) {
                    // Entries that are not objects are skipped; optString gives an empty string
                    // for any missing field.
                    val e = entries.optJSONObject(i) ?: continue
                    list.add(DictHit(
                        headword = e.optString("headword"),
                        pos = e.optString("pos"),
                        gloss = e.optString("gloss"),
                        matchType = "exact",
                    ))
                }
                cache = list
                loadFailed = false
                return list
            } catch (e: Exception) {
                Log.e(TAG, "dict load fail base=$base", e)
            } finally {
                conn?.disconnect()
            }
        }
        // Reached only after every host has failed or returned a non-2xx status.
        loadFailed = true
        return emptyList()
    }

    /** Synchronous lookup; the first call may load the dictionary over the network. */
    fun lookup(query: String): List<DictHit> {
        val q = query.trim().lowercase(Locale.ROOT)
        // For example, "Running, cats!" becomes the tokens "running" and "cats"; one-character
        // pieces are dropped.
        val tokens = q.split(Regex("[^a-z0-9'-]+")).filter { it.length >= 2 }
        if (tokens.isEmpty()) return emptyList()
        val dict = load()
        if (dict.isEmpty()) return emptyList()
        // Dedupe per headword; exact token hit beats inflection hit.
        val best = LinkedHashMap<String, DictHit>()
        for (t in tokens) {
            // firstOrNull scans the list linearly, so the first entry with a given headword wins.
            // putIfAbsent keeps the hit from the earliest token.
            dict.firstOrNull { it.headword == t }?.let { best.putIfAbsent(it.headword, it) }
            // The count is checked after the exact step and again for each inflection candidate.
            if (best.size >= MAX_WORD_HITS) break
            for (cand in inflections(t)) {
                if (best.size >= MAX_WORD_HITS) break
                dict.firstOrNull { it.headword == cand }?.let {
                    best.putIfAbsent(it.headword, it.copy(matchType = "inflection"))
                }
            }
            if (best.size >= MAX_WORD_HITS) break
        }
        return best.values.toList()
    }

    /**
     * For example, "baked" yields "bak", "bake" and "bakede". Candidates that are unchanged from
     * the input or shorter than two characters are removed, and duplicates are dropped.
     */
    private fun inflections(q: String): List<String> = listOf(
        q.removeSuffix("s"),
        q.removeSuffix("es"),
        q.removeSuffix("ed"),
        q.removeSuffix("d"),
        q.removeSuffix("ing"),
        q.removeSuffix("er"),
        q.removeSuffix("est"),
        q + "e",
    ).filter { it.length >= 2 && it != q }.distinct()
}
