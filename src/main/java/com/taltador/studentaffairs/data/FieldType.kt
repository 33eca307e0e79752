/*
 * Field kinds with display labels; from and fromCn match an enum name or label, falling back to
 * TEXT when none match.
 */
package com.taltador.studentaffairs.data

/** 字段类型。 */
enum class FieldType(val cn: String) {
    TEXT("单行文本"),
    MULTILINE("多行文本"),
    DATE("日期"),
    SELECT("下拉单选"),
    NUMBER("数字"),
    PHONE("手机号"),
    ;

    companion object {
        fun from(name: String): FieldType = values().firstOrNull { it.name == name } ?: TEXT
        fun fromCn(cn: String): FieldType = values().firstOrNull { it.cn == cn } ?: TEXT
    }
}
