/*
 * Turns saved records into one spreadsheet table per form and writes them as a single .xlsx file
 * into the public Downloads folder. buildSheets runs first: for each spec it finds the form and
 * that form's records, then lays out the header and rows as plain strings. export then opens a
 * stream under the given name and writes each Sheet as a worksheet, with the header on row 0 and
 * records from row 1. defaultFileName stamps the name to the second.
 */
package com.taltador.studentaffairs.util

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.taltador.studentaffairs.data.FormDef
import com.taltador.studentaffairs.data.Record
import com.taltador.studentaffairs.data.XlsxSheetSpec
import org.dhatim.fastexcel.Workbook
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 导出 Excel：每个表单一个 Sheet，写入手机公共 Download 目录。
 */
object ExportHelper {

    /** 一个 Sheet：名称、表头、数据行 */
    data class Sheet(val name: String, val header: List<String>, val rows: List<List<String>>)

    /**
     * Specs keep their order. Keys that records hold but the form no longer has (deleted fields)
     * follow the chosen columns, headed by the label saved with the record, else by the key.
     */
    fun buildSheets(specs: List<XlsxSheetSpec>, records: List<Record>, forms: List<FormDef>): List<Sheet> {
        val sheets = mutableListOf<Sheet>()
        for (spec in specs) {
            // A spec with no chosen columns, or whose form type matches no current form, adds no
            // sheet, so fewer sheets than specs can come back.
            if (spec.fieldKeys.isEmpty()) continue
            val form = forms.firstOrNull { it.type == spec.formType } ?: continue
            val own = records.filter { it.formType == form.type }
            val fieldKeys = form.fields.map { it.key }.toSet()
            val extra = linkedMapOf<String, String>()
            for (r in own) {
                for (k in r.data.keys()) {
                    // Extra columns keep first-seen order across records, and the first record's
                    // label wins. optString gives an empty string for a missing label, so ifBlank
                    // falls back to the key. Example: form keys {a,b}, record data {b,z} and
                    // labels {z:"Z"} give one extra column headed Z.
                    if (k !in fieldKeys && k !in extra) extra[k] = r.labels.optString(k).ifBlank { k }
                }
            }
            val header = spec.fieldKeys.map { k -> form.fields.firstOrNull { it.key == k }?.label ?: k } + extra.values
            val keys = spec.fieldKeys + extra.keys
            // Each cell is optString of its key, so a record lacking a key gets an empty cell; a
            // form with no records still yields a header-only sheet.
            sheets += Sheet(form.sheetName, header, own.map { r -> keys.map { r.data.optString(it) } })
        }
        return sheets
    }

    /** 带日期时间的文件名，多次导出互不覆盖 */
    fun defaultFileName(): String =
        "学员事务登记_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date()) + ".xlsx"

    /** 写入公共 Download 目录：Android 10 起经 MediaStore.Downloads，之前直接写公共目录。失败时抛出。 */
    fun export(context: Context, sheets: List<Sheet>, name: String) {
        val out: OutputStream = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cr = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }
            val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("无法在 Download 中创建文件")
            cr.openOutputStream(uri) ?: throw IOException("无法写入 $name")
        } else {
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            if (!dir.exists()) dir.mkdirs()
            FileOutputStream(File(dir, name))
        }
        // use closes the stream even when writing throws; finish must complete the workbook before
        // that close.
        out.use {
            val wb = Workbook(it, "StudentAffairs", "1.0")
            for (s in sheets) {
                val ws = wb.newWorksheet(s.name)
                s.header.forEachIndexed { c, h -> ws.value(0, c, h) }
                s.rows.forEachIndexed { r, row -> row.forEachIndexed { c, v -> ws.value(r + 1, c, v) } }
            }
            wb.finish()
        }
    }
}
