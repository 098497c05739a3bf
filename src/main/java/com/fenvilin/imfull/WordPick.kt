/*
 * Prepares picked text for lookup. segment splits raw text into space-separated tokens, and
 * detectDir chooses a translation direction from the mix of characters. Both use the same
 * character classes, where Han means the CJK Unified Ideographs block 0x4E00..0x9FFF.
 */
package com.fenvilin.imfull

/**
 * 取词文本处理：
 *  - segment：汉字逐个以空格分隔，英文单词保留；词内可含 ' ’ -，首尾的这些符号会被剥离
 *  - detectDir：含汉字，或只有全角/中日文标点而无字母时判 zh2en，否则 en2zh
 */
object WordPick {

    // 汉字 + 全角/中日文标点；英文单词允许内含 ' 与 -，但首尾会剥离
    private fun isHan(c: Char): Boolean = c.code in 0x4E00..0x9FFF
    private fun isCjkMark(c: Char): Boolean = c.code in 0x3000..0x303F || c.code in 0xFF00..0xFFEF
    private fun isWordInner(c: Char): Boolean =
        c.isLetterOrDigit() || c == '\'' || c == '’' || c == '-'

    /**
     * Each Han character becomes its own token. Runs of word characters are buffered and flushed
     * as one token when any other character arrives, and all other characters are dropped. For
     * example, "-don't 你好ab" gives "don't 你 好 ab".
     */
    fun segment(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val out = StringBuilder()
        val word = StringBuilder()

        fun flushWord() {
            if (word.isEmpty()) return
            val s = word.toString().trim('\'', '’', '-', ' ')
            word.setLength(0)
            if (s.isEmpty()) return
            if (out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
            out.append(s)
        }

        for (c in raw) {
            when {
                isHan(c) -> {
                    flushWord()
                    // 前一个字符是字母或数字（汉字也算）时补空格
                    if (out.isNotEmpty() && out.last().isLetterOrDigit()) out.append(' ')
                    out.append(c)
                }
                isWordInner(c) -> word.append(c)
                else -> flushWord()
            }
        }
        flushWord()
        // 收敛多空格
        return out.toString().trim().replace(Regex("\\s{2,}"), " ")
    }

    fun detectDir(text: String): String {
        var han = 0
        var cjk = 0
        var lat = 0
        // isCjkMark is tested before isLetter, so fullwidth Latin letters count as marks. "，"
        // alone gives zh2en, "ok，" gives en2zh, and text that is empty or only digits gives en2zh.
        for (c in text) when {
            isHan(c) -> han++
            isCjkMark(c) -> cjk++
            c.isLetter() -> lat++
        }
        // 含汉字，或没有汉字和字母但有全角/中日文标点 → 中译英
        val hasChinese = han > 0 || (han == 0 && cjk > 0 && lat == 0)
        return if (hasChinese) AiApi.DIR_ZH2EN else AiApi.DIR_EN2ZH
    }
}
