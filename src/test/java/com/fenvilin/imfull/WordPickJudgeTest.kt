/*
 * Checks WordPickAccessibilityService's reading of the active window's node tree, WordPick's text
 * helpers and DictApi lookups. It then checks how ExtRelevanceJudge merges queued messages into
 * one verdict per sender. The accessibility test builds the node tree by hand and connects the
 * service through reflection, while the judge test waits in real time and collects verdicts from
 * its callback.
 */
package com.fenvilin.imfull

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentHashMap

/** Word pick and dictionary, the relevance judge. */
@RunWith(RobolectricTestRunner::class)
class WordPickJudgeTest {

    @Before fun setUp() { freshBackend() }

    /**
     * Builds a node with text, screen bounds and the password flag, the only properties the
     * service is tested on.
     */
    private fun node(text: String?, l: Int, t: Int, r: Int, b: Int, password: Boolean = false) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            setBoundsInScreen(Rect(l, t, r, b))
            isPassword = password
        }

    @Test fun wordPickReadsTheActiveWindowAndLooksUpWords() {
        // Before the service is connected there is no window to read.
        assertNull(WordPickAccessibilityService.textAt(10, 10))
        val svc = Robolectric.setupService(WordPickAccessibilityService::class.java)
        val root = node(null, 0, 0, 1000, 2000)
        val title = node("Playing cats love apples", 0, 0, 1000, 100)
        val body = node(null, 0, 100, 1000, 400).apply { contentDescription = "正文区域" }
        val inner = node("期末考试 schedule", 50, 150, 500, 200)
        val secret = node("hunter2", 0, 400, 1000, 500, password = true)
        // The tree is a title strip, a body with only a content description that holds one text
        // node, and a password field at the bottom.
        shadowOf(root).addChild(title); shadowOf(root).addChild(body); shadowOf(body).addChild(inner); shadowOf(root).addChild(secret)
        shadowOf(svc).setRootInActiveWindow(root)
        // onServiceConnected is protected, so it is called by reflection.
        WordPickAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        assertTrue(WordPickAccessibilityService.connected)

        // A point inside the inner node gives its text, a point elsewhere in the body gives the
        // body's description, and a point over the password field gives null.
        assertEquals("期末考试 schedule", WordPickAccessibilityService.textAt(60, 160))
        assertEquals("正文区域", WordPickAccessibilityService.textAt(900, 300))
        assertNull(WordPickAccessibilityService.textAt(500, 450))
        val hit = WordPickAccessibilityService.hitAt(20, 50)!!
        assertEquals("Playing cats love apples", hit.text)
        assertEquals(Rect(0, 0, 1000, 100), hit.rect)
        // textsInRect and collectVisibleText join texts in tree order with spaces and leave the
        // password text out.
        assertEquals("正文区域 期末考试 schedule", WordPickAccessibilityService.textsInRect(0, 100, 1000, 300))
        assertEquals("Playing cats love apples 正文区域 期末考试 schedule", WordPickAccessibilityService.collectVisibleText())

        // segment spaces out each Chinese character and keeps Latin words whole; text with Chinese
        // reads as zh2en, and plain English as en2zh.
        assertEquals("期 末 考 试 schedule", WordPick.segment(WordPickAccessibilityService.textAt(60, 160)))
        assertEquals("zh2en", WordPick.detectDir("期末考试 schedule"))
        assertEquals("en2zh", WordPick.detectDir(hit.text))

        // Inflected words map to their headword, punctuation and case are ignored, and words with
        // no entry give no hit.
        val hits = DictApi.lookup(hit.text)
        assertEquals(listOf("play" to "inflection", "cat" to "inflection", "love" to "exact"), hits.map { it.headword to it.matchType })
        assertEquals("猫", hits[1].gloss)
        assertEquals(listOf("book"), DictApi.lookup("Book!").map { it.headword })
        assertTrue(DictApi.lookup("zzz qq").isEmpty())
    }

    @Test fun judgeMergesTheWindowAndGivesEachVerdict() {
        // Callbacks may arrive off the test thread, so verdicts go into a concurrent map keyed by
        // sender.
        val verdicts = ConcurrentHashMap<String, Pair<ExtRelevanceJudge.Merged, ExtRelevanceJudge.Verdict>>()
        val cb = object : ExtRelevanceJudge.ReadyCallback {
            override fun onReady(appCtx: android.content.Context, merged: ExtRelevanceJudge.Merged, verdict: ExtRelevanceJudge.Verdict) {
                verdicts[merged.sender] = merged to verdict
            }
        }
        fun item(sender: String, text: String) =
            ExtRelevanceJudge.Item("wechat", "com.tencent.mm", "计科2班", sender, text, System.currentTimeMillis())
        listOf(item("班长", "大家好"), item("班长", "周三考试带学生证"), item("同桌", "今天天气不错"),
            item("转发者", "转发：明天考试"), item("陌生人", "周末去赌博吗 作业不写了"), item("广告", "恐怖袭击 作业"))
            .forEach { ExtRelevanceJudge.enqueue(appCtx, it, cb) }
        // Nothing is judged during the first 11 seconds while the queue holds messages for
        // merging; then one verdict per sender arrives, five for the six items.
        Thread.sleep(11_000)
        assertTrue(verdicts.isEmpty())
        waitUntil(10_000) { verdicts.size == 5 }

        // The two messages from the same sender merge into one, joined by a newline, and both
        // judges agree to push with the reason 涉及考试.
        val (merged, push) = verdicts.getValue("班长")
        assertEquals(2, merged.count)
        assertEquals("大家好\n周三考试带学生证", merged.text)
        assertEquals(listOf(true, "dual-agree-push", "agree-push"), listOf(push.push, push.ai, push.consensus))
        assertEquals("涉及考试", push.reason)
        assertEquals(listOf(false, "agree-skip"), verdicts.getValue("同桌").second.let { listOf(it.push, it.consensus) })
        // When the judges disagree, nothing is pushed and the reason lists each judge's reason.
        // With one judge unavailable the result is degraded, and with both unavailable it is
        // ai-unavailable and carries the content review error.
        val split = verdicts.getValue("转发者").second
        assertEquals(listOf(false, "split"), listOf(split.push, split.consensus))
        assertEquals("Qwen:涉及考试; Claude:纯转发", split.reason)
        val degraded = verdicts.getValue("陌生人").second
        assertEquals(listOf(false, "degraded", "unavailable", "ok"), listOf(degraded.push, degraded.consensus, degraded.qwen, degraded.claude))
        val none = verdicts.getValue("广告").second
        assertEquals(listOf(false, "ai-unavailable", "unavailable"), listOf(none.push, none.ai, none.consensus))
        assertEquals("内容安全审核未通过", none.qwenErr)
    }
}
