/*
 * Lists saved records with filters for form type, status, keyword and date range, and exports
 * chosen records to a spreadsheet with one sheet per form. Form definitions load on a background
 * thread into forms, which fills the type spinner. Every filter change calls refresh, which
 * queries the database off the main thread, stores the result in allRecords and hands it to the
 * adapter. Export is a chain of dialogs: scope, an optional record picker, forms, one column
 * dialog per form, then the write. Background results are posted to the UI thread and dropped once
 * the binding has been cleared.
 */
package com.taltador.studentaffairs.ui

import android.Manifest
import android.app.DatePickerDialog
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taltador.studentaffairs.MainActivity
import com.taltador.studentaffairs.R
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FormDef
import com.taltador.studentaffairs.data.FormDefs
import com.taltador.studentaffairs.data.QueryFilter
import com.taltador.studentaffairs.data.Record
import com.taltador.studentaffairs.data.XlsxSheetSpec
import com.taltador.studentaffairs.databinding.FragmentHistoryBinding
import com.taltador.studentaffairs.util.ExportHelper
import com.taltador.studentaffairs.util.ShareHelper
import java.util.Calendar
import java.util.Locale

class HistoryFragment : Fragment() {
    /**
     * Non-null only between onCreateView and onDestroyView; binding throws outside that window,
     * which is why posted UI blocks check _binding first.
     */
    private var _binding: FragmentHistoryBinding? = null
    private val binding get() = _binding!!
    /**
     * Created once per fragment instance and attached to each new RecyclerView in onViewCreated.
     */
    private val adapter = RecordAdapter()
    /**
     * Entry i here matches type-spinner position i + 1, because position 0 is the leading "all
     * types" entry; rows and export also read titles and fields from it.
     */
    private var forms = listOf<FormDef>()
    /**
     * Last result of refresh, so it is the current filtered list; export option 1 and the record
     * picker reuse it.
     */
    private var allRecords = listOf<Record>()
    /**
     * Type of the chosen type filter, kept across reloads of the spinner; null means all types.
     */
    private var selectedType: String? = null
    /**
     * Number of the latest refresh; an older query that finishes later is dropped.
     */
    private var refreshSeq = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHistoryBinding.inflate(inflater, container, false); return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.setBottomNavVisible(true)
        binding.recycler.layoutManager = LinearLayoutManager(context)
        binding.recycler.adapter = adapter

        binding.spFormType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // The status spinner is rebuilt before querying so currentFilter reads the state
                // that fits the newly selected form.
                selectedType = selectedForm()?.type; updateStatusSpinner(); refresh()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        binding.spStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) { refresh() }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        binding.etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            override fun onTextChanged(s: CharSequence?, a: Int, c: Int, d: Int) {}
            // Each finished edit starts a new query with the current text.
            override fun afterTextChanged(s: Editable?) { refresh() }
        })
        binding.tvDateFrom.setOnClickListener { pickDate(true) }
        binding.tvDateTo.setOnClickListener { pickDate(false) }
        binding.btnClearDate.setOnClickListener {
            // Resetting both labels to their exact placeholder strings is what removes the date
            // bounds, since currentFilter treats those strings as "no bound".
            binding.tvDateFrom.text = "开始日期"; binding.tvDateTo.text = "结束日期"; refresh()
        }
        binding.btnExport.setOnClickListener { showExportScopeDialog() }
        // After returning from the designer, onResume reloads forms so changed fields and titles
        // appear.
        binding.btnDesign.setOnClickListener { (activity as MainActivity).show(FormDesignFragment()) }

        reloadForms()
    }

    // ===== 表单类型下拉：从数据库（动态表单）读取 =====
    private fun reloadForms() {
        val ctx = requireContext().applicationContext
        Thread {
            // forms is written on this worker thread and read on the UI thread inside the posted
            // block.
            forms = DbHelper(ctx).getForms()
            activity?.runOnUiThread {
                // The view may have been destroyed while the query ran; returning here avoids
                // touching a null binding.
                if (_binding == null) return@runOnUiThread
                // The prepended entry shifts every form down one position, which selectedForm
                // undoes.
                binding.spFormType.adapter = ArrayAdapter(requireContext(),
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf("全部类型") + forms.map { it.title })
                // The new adapter starts at "all types", so the chosen type is selected again.
                binding.spFormType.setSelection(forms.indexOfFirst { it.type == selectedType } + 1)
                updateStatusSpinner()
                refresh()
            }
        }.start()
    }

    /**
     * Position 0 gives null, meaning no type filter; position 3 gives forms[2]; getOrNull yields
     * null if forms has shrunk since the adapter was set.
     */
    private fun selectedForm(): FormDef? =
        if (binding.spFormType.selectedItemPosition > 0) forms.getOrNull(binding.spFormType.selectedItemPosition - 1) else null

    private fun updateStatusSpinner() {
        val type = selectedForm()
        // Status choices exist only when the selected form has a field keyed "status"; otherwise
        // only the "all" entry remains, the spinner is disabled, and currentFilter ignores it.
        val hasStatus = type?.fields?.any { it.key == "status" } == true
        val items = if (hasStatus) listOf("全部状态") + FormDefs.LOSS_STATUS else listOf("全部状态")
        binding.spStatus.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item, items)
        binding.spStatus.isEnabled = hasStatus
    }

    private fun pickDate(isFrom: Boolean) {
        val c = Calendar.getInstance()
        // The dialog always opens at today's date, not at the date already shown.
        DatePickerDialog(requireContext(), { _, y, m, d ->
            val s = String.format(Locale.CHINA, "%04d-%02d-%02d", y, m + 1, d)
            if (isFrom) binding.tvDateFrom.text = s else binding.tvDateTo.text = s
            refresh()
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * Fields left unset keep QueryFilter's defaults, which the export path also uses as "no
     * filter".
     */
    private fun currentFilter() = QueryFilter().apply {
        selectedForm()?.let { formType = it.type }
        // Position 0 is the "all statuses" entry, so only a real status narrows the query.
        if (binding.spStatus.isEnabled && binding.spStatus.selectedItemPosition > 0)
            status = binding.spStatus.selectedItem.toString()
        // Trimmed, and an empty string when the field has no text.
        keyword = binding.etSearch.text?.toString()?.trim() ?: ""
        val df = binding.tvDateFrom.text.toString(); val dt = binding.tvDateTo.text.toString()
        // The labels double as the filter state: only text that differs from the placeholder
        // becomes a bound.
        if (df != "开始日期") dateFrom = df
        if (dt != "结束日期") dateTo = dt
    }

    private fun refresh() {
        // The filter and context are read here, on the UI thread, as they are when refresh is
        // called; only the latest refresh shows its result.
        val filter = currentFilter(); val ctx = requireContext().applicationContext; val seq = ++refreshSeq
        Thread {
            val list = DbHelper(ctx).queryRecords(filter)
            activity?.runOnUiThread {
                if (_binding == null || seq != refreshSeq) return@runOnUiThread
                allRecords = list
                adapter.submit(list)
                // An empty result shows the empty-state view; the count label always shows the
                // result size.
                binding.tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                binding.tvCount.text = "共 ${list.size} 条记录"
            }
        }.start()
    }

    private fun setTagBg(v: TextView, colorRes: Int) {
        val bg = GradientDrawable().apply {
            // A radius far larger than any tag's half height rounds the ends fully, giving a pill
            // shape.
            setColor(ContextCompat.getColor(requireContext(), colorRes)); cornerRadius = 999f
        }
        v.background = bg
    }

    // ====================== 导出（多表单多 Sheet） ======================
    private fun showExportScopeDialog() {
        // Index 0 queries every record and ignores filters, 1 reuses allRecords, and any other
        // index opens the record picker.
        val options = arrayOf("导出全部数据", "仅导出当前筛选结果", "手动勾选要导出的记录")
        AlertDialog.Builder(requireContext()).setTitle("选择导出范围")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        val all = DbHelper(requireContext()).queryRecords(QueryFilter())
                        if (all.isEmpty()) Toast.makeText(context, "没有可导出的数据", Toast.LENGTH_SHORT).show()
                        else showTypeDialog(all)
                    }
                    1 -> {
                        if (allRecords.isEmpty()) Toast.makeText(context, "当前筛选没有数据", Toast.LENGTH_SHORT).show()
                        else showTypeDialog(allRecords)
                    }
                    else -> showRecordPicker()
                }
            }.show()
    }

    private fun showRecordPicker() {
        // When the current filter matched nothing, the picker falls back to all records.
        val list = if (allRecords.isNotEmpty()) allRecords
                   else DbHelper(requireContext()).queryRecords(QueryFilter())
        if (list.isEmpty()) {
            Toast.makeText(context, "没有可导出的数据", Toast.LENGTH_SHORT).show(); return
        }
        // Each label is name · sheet name, or the raw formType when no form matches, plus · date
        // when a date is filled.
        val labels = list.map { r ->
            val t = forms.firstOrNull { it.type == r.formType }?.sheetName ?: r.formType
            "${r.studentName} · $t" + if (r.applyDate.isBlank()) "" else " · ${r.applyDate}"
        }.toTypedArray()
        // All boxes start checked; the listener updates this array in place, and Next reads it.
        val checked = BooleanArray(labels.size) { true }
        AlertDialog.Builder(requireContext())
            .setTitle("勾选要导出的记录（默认全选）")
            .setMultiChoiceItems(labels, checked) { _, i, isChecked -> checked[i] = isChecked }
            .setPositiveButton("下一步") { _, _ ->
                val selected = list.filterIndexed { i, _ -> checked[i] }
                if (selected.isEmpty()) {
                    Toast.makeText(context, "请至少勾选一条记录", Toast.LENGTH_SHORT).show()
                } else showTypeDialog(selected)
            }
            .setNegativeButton("取消", null)
            .setNeutralButton("全选") { _, _ -> showTypeDialog(list) }
            .show()
    }

    private fun showTypeDialog(records: List<Record>) {
        // Only forms with at least one record in the selection are offered, so records whose
        // formType has no entry in forms drop out here. For example, three records of type A and
        // one of B give two entries, with counts 3 and 1.
        val usedForms = forms.filter { f -> records.any { it.formType == f.type } }
        if (usedForms.isEmpty()) {
            Toast.makeText(context, "没有匹配的记录", Toast.LENGTH_SHORT).show(); return
        }
        val names = usedForms.map { "${it.title}（${records.count { r -> r.formType == it.type }} 条）" }.toTypedArray()
        val checked = BooleanArray(names.size) { true }
        AlertDialog.Builder(requireContext())
            .setTitle("选择要导出的表单（各生成一个 Sheet）")
            .setMultiChoiceItems(names, checked) { _, i, c -> checked[i] = c }
            .setPositiveButton("下一步") { _, _ ->
                val chosen = usedForms.filterIndexed { i, _ -> checked[i] }
                if (chosen.isEmpty()) {
                    Toast.makeText(context, "请至少选择一种表单", Toast.LENGTH_SHORT).show()
                } else askColumnsRecursive(records, chosen, 0, mutableListOf())
            }
            .setNegativeButton("取消", null).show()
    }

    /**
     * Asks for columns one form at a time: each OK appends a spec and recurses with index + 1, and
     * once index reaches types.size, doExport gets specs in the same order as types. Cancel ends
     * the chain and nothing is exported. A form with every column unchecked still adds a spec with
     * an empty key list.
     */
    private fun askColumnsRecursive(records: List<Record>, types: List<FormDef>, index: Int, specs: MutableList<XlsxSheetSpec>) {
        if (index >= types.size) { doExport(records, specs); return }
        val form = types[index]
        val cols = form.fields
        val labels = cols.map { it.label }.toTypedArray()
        val checked = BooleanArray(labels.size) { true }
        AlertDialog.Builder(requireContext())
            .setTitle("「${form.title}」导出哪些列？")
            .setMultiChoiceItems(labels, checked) { _, i, c -> checked[i] = c }
            .setPositiveButton("确定") { _, _ ->
                val keys = cols.filterIndexed { i, _ -> checked[i] }.map { it.key }
                specs.add(XlsxSheetSpec(form.type, keys))
                askColumnsRecursive(records, types, index + 1, specs)
            }
            .setNegativeButton("取消", null).show()
    }

    private fun doExport(records: List<Record>, specs: List<XlsxSheetSpec>) {
        // Below Android 10 writing needs WRITE_EXTERNAL_STORAGE; if it is missing, the permission
        // is requested with code 100 and this export stops, and the toast asks the user to export
        // again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(),
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 100)
            Toast.makeText(context, "请先授予存储权限后再次导出", Toast.LENGTH_LONG).show(); return
        }
        // Building and writing run off the main thread; any exception, including the empty-sheets
        // case below, ends in the failure toast with its message.
        val ctx = requireContext().applicationContext
        Thread {
            try {
                // buildSheets receives forms so it can resolve each spec's form type and column
                // keys.
                val sheets = ExportHelper.buildSheets(specs, records, forms)
                if (sheets.isEmpty()) throw IllegalStateException("没有可导出的列")
                val name = ExportHelper.defaultFileName()
                ExportHelper.export(ctx, sheets, name)
                activity?.runOnUiThread {
                    if (_binding == null) return@runOnUiThread
                    AlertDialog.Builder(requireContext()).setTitle("导出成功")
                        .setMessage("文件已保存到手机 Download 文件夹：\n$name")
                        .setPositiveButton("打开文件夹") { _, _ ->
                            try { ShareHelper.openDownloadsInFileManager(requireContext()) } catch (e: Exception) {
                                Toast.makeText(context, "无法打开文件管理器：${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                        .setNegativeButton("关闭", null).show()
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    Toast.makeText(ctx, "导出失败：${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    // ---------------- RecyclerView ----------------
    private inner class RecordAdapter : RecyclerView.Adapter<RecordVH>() {
        /**
         * Owned by the adapter; submit copies the given list's contents rather than keeping the
         * list itself.
         */
        private val items = mutableListOf<Record>()
        /**
         * notifyDataSetChanged rebinds every visible row, which also picks up changed form titles.
         */
        fun submit(list: List<Record>) { items.clear(); items.addAll(list); notifyDataSetChanged() }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecordVH =
            RecordVH(LayoutInflater.from(parent.context).inflate(R.layout.item_record, parent, false))
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: RecordVH, pos: Int) = h.bind(items[pos])
    }

    /**
     * An inner class, so bind reads the fragment's current forms and can call setTagBg, refresh
     * and requireContext.
     */
    private inner class RecordVH(val v: View) : RecyclerView.ViewHolder(v) {
        private val tvName: TextView = v.findViewById(R.id.tvName)
        private val tvType: TextView = v.findViewById(R.id.tvType)
        private val tvRemark: TextView = v.findViewById(R.id.tvRemark)
        private val tvInfo: TextView = v.findViewById(R.id.tvInfo)
        private val btnEdit: View = v.findViewById(R.id.btnEdit)
        private val btnDelete: View = v.findViewById(R.id.btnDelete)

        fun bind(rec: Record) {
            val form = forms.firstOrNull { it.type == rec.formType }
            tvName.text = rec.studentName
            // Falls back to FormDefs.defaultTitle when the record's form type is not in forms.
            tvType.text = form?.title ?: FormDefs.defaultTitle(rec.formType)
            setTagBg(tvType, R.color.tag_title)
            val r = form?.remark.orEmpty().trim()
            if (r.isNotBlank()) {
                tvRemark.visibility = View.VISIBLE
                // Long remarks are cut to 30 characters plus an ellipsis; a 45-character remark
                // shows its first 30.
                tvRemark.text = if (r.length > 30) r.take(30) + "…" else r
                setTagBg(tvRemark, R.color.tag_remark)
            } else tvRemark.visibility = View.GONE

            // Phone and status appear only when non-blank; the date always appears, with a
            // placeholder when blank.
            val sb = StringBuilder()
            if (rec.phone.isNotBlank()) sb.append("电话：").append(rec.phone).append("  ")
            if (rec.status.isNotBlank()) sb.append("状态：").append(rec.status).append("  ")
            sb.append("日期：").append(rec.applyDate.ifBlank { "未填" })
            tvInfo.text = sb.toString()

            // Both the edit button and a tap on the row open this record by form type and id.
            val edit = {
                (activity as MainActivity).openForm(rec.formType, rec.id)
            }
            btnEdit.setOnClickListener { edit() }
            v.setOnClickListener { edit() }
            btnDelete.setOnClickListener {
                AlertDialog.Builder(requireContext()).setTitle("删除确认")
                    .setMessage("确定删除「${rec.studentName}」的这条记录吗？删除后不可恢复。")
                    .setPositiveButton("删除") { _, _ ->
                        val ctx = requireContext().applicationContext
                        Thread {
                            // The delete runs off the main thread, and refresh then reloads the
                            // list and the count while the list is still shown.
                            DbHelper(ctx).deleteRecord(rec.id)
                            activity?.runOnUiThread {
                                Toast.makeText(ctx, "已删除", Toast.LENGTH_SHORT).show()
                                if (_binding != null) refresh()
                            }
                        }.start()
                    }
                    .setNegativeButton("取消", null).show()
            }
        }
    }

    // 从表单设计页返回后刷新（字段可能已变）
    override fun onResume() { super.onResume(); reloadForms() }

    /**
     * Clearing the binding makes pending posted blocks see null and skip their view updates.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
