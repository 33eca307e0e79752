package com.taltador.studentaffairs.data

/** 导出 Excel 的单个 sheet 定义：表单类型 + 固定列 */
data class XlsxSheetSpec(val formType: String, val fieldKeys: List<String>)
