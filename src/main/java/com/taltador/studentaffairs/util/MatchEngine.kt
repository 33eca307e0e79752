/*
 * Turns free text into form field values: parseItems splits lines into name/value items, findField
 * scores each item name against field labels and aliases, normalizeValue reshapes values by field
 * type, and match ties these together. match first lets the highest-scoring candidates claim
 * fields, then splits unclaimed lines into tokens and tries them against a phone field and then
 * the other fields. All working state lives inside one match call; the alias table is fixed. The
 * Result reports filled values, fields named without content, missing fields and unmatched items.
 */
package com.taltador.studentaffairs.util

import com.taltador.studentaffairs.data.FieldDef
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FormDef
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 本地解析引擎（核心）。输入：原始文本；输出：填充结果。
 *
 * 识别规则：
 *  1. 每行按第一个冒号/等号拆成"字段名：内容"，否则整行作为字段名
 *  2. 字段名按别名匹配（完全相同 > 前缀 > 包含 > 被包含）
 *  3. 相似度（最长公共子序列）兜底
 *  4. 未用上的行拆成词，再回填电话字段或其他字段
 *
 * 值也会按字段类型规范化（日期、数字、电话、下拉吸附）。
 */
object MatchEngine {

    /**
     * raw is the cleaned line; name and value are the parts around the first separator, or the
     * whole line and an empty value when there is none.
     */
    data class Item(val raw: String, val name: String, val value: String)

    data class Result(
        val items: List<Item>,
        val filled: Map<String, String>,          // key -> 值
        val mentionedEmpty: Set<String>,           // 被点名了但没说内容
        val missingAll: List<FieldDef>,            // 整张表没填（含可选）
        val missingRequired: List<FieldDef>,       // 必填没填
        val extra: List<Item>,                     // 没能对应到字段的条目
        val matchedDetail: List<Triple<FieldDef, String, String>> // (字段, 值, 命中的原句)
    )

    fun match(text: String, form: FormDef): Result {
        val items = parseItems(text)
        val filled = linkedMapOf<String, String>()
        val empty = linkedSetOf<String>()
        val detail = mutableListOf<Triple<FieldDef, String, String>>()
        /**
         * Marks items already bound to a field, so that an item fills at most one field in the
         * first pass.
         */
        val used = BooleanArray(items.size)
        val rest = mutableListOf<Item>()

        data class Assignment(val itemIdx: Int, val field: FieldDef, val value: String, val score: Double)

        // 先按条目名匹配字段，收集候选
        val candidates = mutableListOf<Assignment>()
        /**
         * Each item yields at most one candidate, for its best-scoring field; items that match no
         * field go on to the fallback.
         */
        items.forEachIndexed { i, it ->
            val hit = findField(it.name, form.fields) ?: return@forEachIndexed
            val v = normalizeValue(hit.field, it.value)
            candidates += Assignment(i, hit.field, v, hit.score)
        }
        // 按命中分数降序，高分候选优先占用字段
        for (a in candidates.sortedByDescending { it.score }) {
            if (used[a.itemIdx]) continue
            val cur = filled[a.field.key]
            // 已有非空值，或本次值为空而字段已出现过，则跳过
            if (cur != null && (cur.isNotBlank() || a.value.isBlank())) continue
            filled[a.field.key] = a.value
            used[a.itemIdx] = true
            detail += Triple(a.field, a.value, items[a.itemIdx].raw)
            // A blank value puts the field in mentionedEmpty. A lower-scoring item may still
            // overwrite that blank, because cur is blank, and a non-blank value removes the field
            // again.
            if (a.value.isBlank()) empty += a.field.key else empty -= a.field.key
        }
        items.forEachIndexed { i, it -> if (!used[i]) rest += it }

        // 未命中的条目拆词兜底：先试电话字段，再试其他字段
        if (rest.isNotEmpty() && form.fields.isNotEmpty()) {
            // The phone field is the first field that is typed PHONE, is keyed phone, or has a
            // label that normalizes equal to a phone alias.
            val phoneField = form.fields.firstOrNull { f ->
                f.type == FieldType.PHONE || f.key == "phone" ||
                    (ALIASES["phone"] ?: emptyList()).any { a -> norm(a) == norm(f.label) }
            }
            val remaining = mutableListOf<Item>()
            for (it in rest) {
                val tokens = splitBareTokens(it.raw)
                var consumed = false
                for (tk in tokens) {
                    val t = tk.trim()
                    if (t.isBlank()) continue
                    // A token goes straight to the phone field only while that field is still
                    // empty, so the first matching token wins.
                    if (phoneField != null && Regex("").matches(t) && filled[phoneField.key].isNullOrBlank()) {
                        filled[phoneField.key] = t
                        detail += Triple(phoneField, t, it.raw); consumed = true; continue
                    }
                    val hit = findField(t, form.fields) ?: continue
                    // Here a token may only fill a field that is absent or blank. Its value is the
                    // leftover text after the matched alias, not an item value.
                    if (!filled.containsKey(hit.field.key) || filled[hit.field.key]!!.isBlank()) {
                        val v = normalizeValue(hit.field, hit.leftover)
                        filled[hit.field.key] = v
                        // A blank leftover still marks the line consumed; this pass only removes
                        // fields from mentionedEmpty and never adds them.
                        if (v.isNotBlank()) empty -= hit.field.key
                        detail += Triple(hit.field, v, it.raw); consumed = true
                    }
                }
                // A line stays in extra only if none of its tokens filled anything.
                if (!consumed) remaining += it
            }
            rest.clear()
            rest.addAll(remaining)
        }

        /**
         * Fields filled with a blank count as missing, so a field can be in both mentionedEmpty
         * and missingAll.
         */
        val missingAll = form.fields.filter { filled[it.key].isNullOrBlank() }
        val missingReq = missingAll.filter { it.required }
        return Result(items, filled, empty, missingAll, missingReq, rest, detail)
    }

    // ---------- 解析句子 ----------
    fun parseItems(text: String): List<Item> {
        val out = mutableListOf<Item>()
        for (raw in text.lines()) {
            var t = raw.trim().trimEnd(*charArrayOf())
            t = t.replace(Regex(""), "")
            t = t.replace(Regex(""), "")
            if (t.isBlank()) continue
            val colon = t.indexOfFirst { it == '：' || it == ':' || it == '=' }
            val item = when {
                // The separator needs text on both sides. With "name:Tom", colon is 4 and the
                // length is 8, so name is "name" and value is "Tom". With "name:", 4 is not below
                // 4, so the whole line becomes the name.
                colon in 1 until t.length - 1 -> {
                    val nm = t.substring(0, colon).trim()
                    val vv = t.substring(colon + 1).trim()
                    Item(t, nm, vv)
                }
                else -> Item(t, t, "")   // 整行作为字段名，值留空
            }
            out += item
        }
        return out
    }

    fun splitBareTokens(line: String): List<String> =
        line.split(Regex("")).map { it.trim() }.filter { it.isNotBlank() }

    // ---------- 字段别名 ----------
    private data class Hit(val field: FieldDef, val score: Double, val leftover: String)

    private val ALIASES: Map<String, List<String>> = mapOf(
        "student_name" to listOf("", "", "", "", "", "", ""),
        "phone" to listOf("", "", "", "", "", "", ""),
        "teacher" to listOf("", ""),
        "new_teacher" to listOf(""),
        "apply_date" to listOf("", "", "", ""),
        "class_no" to listOf("", "", ""),
        "remain_hours" to listOf("", ""),
        "remain_fee" to listOf("剩余费用金额", ""),
        "refund_reason" to listOf("退费原因说明"),
        "consultant" to listOf("", ""),
        "relation" to listOf("", ""),
        "applicant" to listOf("", "")
    )

    private fun aliasesOf(f: FieldDef): List<String> =
        (listOf(f.label) + (ALIASES[f.key] ?: emptyList())).distinct()

    /**
     * Score tiers: exact match 100; name starting with the alias 90 plus the alias length; alias
     * inside the name 70 plus the alias length; name inside the alias 50 plus the name length;
     * else similarity of at least 0.55 gives 40 to 60. A strict greater-than keeps the first field
     * found on ties.
     */
    private fun findField(name: String, fields: List<FieldDef>): Hit? {
        val n = norm(name); if (n.isEmpty()) return null
        var best: Hit? = null
        for (f in fields) for (a in aliasesOf(f)) {
            val na = norm(a)
            if (na.isEmpty()) continue
            val s: Hit? = when {
                n == na -> Hit(f, 100.0, "")
                // For example, a 3-character alias at the start of a longer name scores 93, and
                // the characters after it become the leftover.
                n.startsWith(na) && n.length > na.length -> Hit(f, 90.0 + na.length, cleanLeftover(n.substring(na.length)))
                // substringAfter keeps only the text after the first occurrence of the alias; any
                // text before it is dropped.
                n.contains(na) && n.length > na.length -> Hit(f, 70.0 + na.length, cleanLeftover(n.substringAfter(na)))
                na.contains(n) && n.length >= 2 -> Hit(f, 50.0 + n.length, "")
                else -> {
                    // 模糊（公共子序列相似度）兜底
                    val sim = similarity(n, na)
                    if (sim >= 0.55) Hit(f, 40.0 + sim * 20, "") else null
                }
            }
            if (s != null && (best == null || s.score > best.score)) best = s
        }
        return best
    }

    private fun norm(s: String) = s.replace(Regex(""), "").trim()
    private fun cleanLeftover(s: String) = s.trimStart(*charArrayOf())

    /** 相似度：最长公共子序列长度 / 较长串长度 */
    internal fun similarity(a: String, b: String): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val dp = IntArray(b.length + 1)
        for (i in 1..a.length) {
            var prev = 0
            for (j in 1..b.length) {
                val tmp = dp[j]
                dp[j] = if (a[i - 1] == b[j - 1]) prev + 1 else maxOf(dp[j], dp[j - 1])
                prev = tmp
            }
        }
        return dp[b.length].toDouble() / maxOf(a.length, b.length)
    }

    // ---------- 值规范化 ----------
    fun normalizeValue(f: FieldDef, raw: String): String {
        var v = raw.trim()
        // Empty input returns as is, so a blank value stays blank for the mentionedEmpty logic.
        if (v.isEmpty()) return v
        when (f.type) {
            FieldType.DATE -> v = normalizeDate(v)
            FieldType.NUMBER -> {
                val m = Regex("").find(v)
                if (m != null) v = m.value
            }
            FieldType.PHONE -> {
                // All matches are joined and cut to 11 characters; if nothing matches, the trimmed
                // raw value is kept.
                val found = Regex("").findAll(v).joinToString("") { it.value }.take(11)
                if (found.isNotBlank()) v = found
            }
            FieldType.SELECT -> {
                v = snapOption(v, f.options)
            }
            else -> {}
        }
        return v
    }

    /** 日期规范化为 yyyy-MM-dd，无法识别时原样返回 */
    fun normalizeDate(v0: String): String {
        val v = v0.trim()
        val c = Calendar.getInstance()
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        fun ymd(off: Int) = fmt.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, off) }.time)
        // Keyword checks run before the numeric patterns and give today, one day back or one day
        // ahead of the current clock.
        return when {
            v.contains("") || v.contains("") -> fmt.format(c.time)
            v.contains("") -> ymd(-1)
            v.contains("") -> ymd(1)
            else -> {
                val full = Regex("").find(v)
                if (full != null) {
                    // The full pattern's three groups are read as year, month and day.
                    formatDate(full.groupValues[1].toInt(), full.groupValues[2].toInt(), full.groupValues[3].toInt())
                } else {
                    // A two-group match is read as month and day in the current year; if there is
                    // no match, the input is returned unchanged.
                    val m = Regex("").find(v)
                    if (m != null) {
                        val mo = m.groupValues[1].toInt()
                        val d = m.groupValues[2].toInt()
                        formatDate(c.get(Calendar.YEAR), mo, d)
                    } else v
                }
            }
        }
    }

    /**
     * Month is clamped to 1..12 and day to 1..31. Calendar is lenient by default, so 2024, 4, 31
     * rolls over to 2024-05-01.
     */
    private fun formatDate(y: Int, m: Int, d: Int): String {
        val cal = Calendar.getInstance().apply {
            set(y, (m - 1).coerceIn(0, 11), d.coerceIn(1, 31))
        }
        return SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(cal.time)
    }

    /** 下拉字段：把口语/噪声吸附到合法选项 */
    private fun snapOption(v: String, options: List<String>): String {
        // Tried in order: exact normalized match, option containing the value (value at least 2
        // characters), value containing the option, then the most similar option.
        if (options.isEmpty()) return v
        val nv = norm(v)
        options.firstOrNull { norm(it) == nv }?.let { return it }
        options.firstOrNull { norm(it).contains(nv) && nv.length >= 2 }?.let { return it }
        options.firstOrNull { nv.contains(norm(it)) }?.let { return it }
        // b starts at 0.55 and the test is strict, so an option needs similarity above 0.55;
        // otherwise the raw value is returned.
        var best = v; var b = 0.55
        for (o in options) { val s = similarity(nv, norm(o)); if (s > b) { b = s; best = o } }
        return best
    }
}
