/*
 * Offers on-demand reads of on-screen text through a statically held instance of the running
 * accessibility service. The companion functions call the live instance, which onServiceConnected
 * sets and onUnbind clears, so every query returns null before connection or after unbinding. Each
 * query takes the active window's root, walks its node tree and recycles the root in finally.
 * Events are ignored, so no state is kept between calls.
 */
package com.fenvilin.imfull

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * 无障碍服务：按屏幕坐标查询最深的带文字节点，供取词使用。
 */
class WordPickAccessibilityService : AccessibilityService() {

    companion object {
        /**
         * Both fields are volatile so that callers on other threads see connect and unbind right
         * away.
         */
        @Volatile private var connectedFlag: Boolean = false
        @Volatile private var instance: WordPickAccessibilityService? = null

        /** 服务是否已连接并可用 */
        val connected: Boolean get() = connectedFlag

        /** 按屏幕坐标取词；服务不可用或无文字返回 null */
        fun textAt(x: Int, y: Int): String? = instance?.queryTextAt(x, y)
        fun hitAt(x: Int, y: Int): WordPickHit? = instance?.queryHitAt(x, y)

        /** 收集一个系统坐标矩形里的全部可见文字。 */
        fun textsInRect(left: Int, top: Int, right: Int, bottom: Int): String? =
            instance?.queryTextsInRect(left, top, right, bottom)

        /** 收集当前可访问窗口的完整可见文字。 */
        fun collectVisibleText(): String? = instance?.queryVisibleText()
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        connectedFlag = true
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        connectedFlag = false
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    /**
     * rootInActiveWindow may be null or may throw, and both cases become null here.
     */
    private fun root(): AccessibilityNodeInfo? =
        runCatching { rootInActiveWindow }.getOrNull()

    private fun queryTextAt(x: Int, y: Int): String? {
        val root = root() ?: return null
        try {
            val target = deepestNodeAt(root, x, y) ?: return null
            return nodeText(target)
        } finally {
            root.recycle()
        }
    }

    /**
     * Finds the same node as queryTextAt and also returns its screen bounds. It returns null when
     * no node is hit or the hit node has no text.
     */
    private fun queryHitAt(x: Int, y: Int): WordPickHit? {
        val root = root() ?: return null
        try {
            val target = deepestNodeAt(root, x, y) ?: return null
            val text = nodeText(target) ?: return null
            val rect = Rect()
            target.getBoundsInScreen(rect)
            return WordPickHit(text, rect)
        } finally {
            root.recycle()
        }
    }

    /**
     * Depth-first search in which a match found later replaces an earlier one: a descendant
     * replaces its ancestor, and a later child's hit replaces an earlier child's. The result is
     * the last node in traversal order that has text and whose bounds contain the point.
     */
    private fun deepestNodeAt(node: AccessibilityNodeInfo?, x: Int, y: Int): AccessibilityNodeInfo? {
        if (node == null) return null
        val rect = Rect()
        node.getBoundsInScreen(rect)

        // 子节点不受父节点边界限制，始终继续向下查找
        var best: AccessibilityNodeInfo? =
            if (rect.contains(x, y) && !nodeText(node).isNullOrEmpty()) node else null
        for (i in 0 until node.childCount) {
            val child = node.getChild(i) ?: continue
            val hit = deepestNodeAt(child, x, y)
            if (hit != null) best = hit
            // The hit itself goes back to the caller, so it is not recycled here.
            if (hit !== child) child.recycle()
        }
        return best
    }

    /** 收集与某矩形（系统屏幕坐标）相交的全部有文字节点，拼成一段文字。 */
    private fun queryTextsInRect(l: Int, t: Int, r: Int, b: Int): String? {
        // Matching texts are joined with single spaces in tree order, and a result that is blank
        // after trimming becomes null.
        val root = root() ?: return null
        val region = Rect(l, t, r, b)
        val out = mutableListOf<String>()
        try {
            collect(root, region, out)
        } finally {
            root.recycle()
        }
        return out.joinToString(" ").trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Same walk as queryTextsInRect, but with no region, so every node with text in the window is
     * included.
     */
    private fun queryVisibleText(): String? {
        val root = root() ?: return null
        val out = mutableListOf<String>()
        try {
            collect(root, null, out)
        } finally {
            root.recycle()
        }
        return out.joinToString(" ").trim().takeIf { it.isNotEmpty() }
    }

    /**
     * The intersection uses the larger lefts and tops and the smaller rights and bottoms, and
     * Rect.isEmpty is true when width or height is not positive. A node that only touches the
     * region's edge is therefore skipped: region (0,0,100,100) and node (100,0,200,50) give left
     * 100 equal to right 100.
     */
    private fun collect(node: AccessibilityNodeInfo?, region: Rect?, out: MutableList<String>) {
        if (node == null) return
        val rect = Rect()
        node.getBoundsInScreen(rect)
        // 只收集与矩形有交集的节点文字；子树仍全部遍历
        if (region == null || !Rect(
                maxOf(region.left, rect.left), maxOf(region.top, rect.top),
                minOf(region.right, rect.right), minOf(region.bottom, rect.bottom)
            ).isEmpty
        ) {
            nodeText(node)?.let { if (it.isNotBlank()) out += it }
        }
        // 先缓存子节点再逐个处理，最后统一回收
        val kids = mutableListOf<AccessibilityNodeInfo>()
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { kids += it }
        }
        for (k in kids) collect(k, region, out)
        for (k in kids) k.recycle()
    }

    /**
     * Password nodes never yield text. Otherwise the trimmed text wins and contentDescription is
     * the fallback, so a node with only a label still returns that label; blank values count as
     * absent.
     */
    private fun nodeText(node: AccessibilityNodeInfo?): String? {
        if (node == null) return null
        if (node.isPassword) return null
        val text = node.text?.toString()?.trim().orEmpty()
        if (text.isNotEmpty()) return text
        val label = node.contentDescription?.toString()?.trim().orEmpty()
        return label.takeIf { it.isNotEmpty() }
    }
}
