/*
 * Lets the user pick one of the stored forms from a spinner, edit its title, sheet name and
 * remark, and manage its ordered field list: add, edit, reorder and delete fields, plus create,
 * delete or reset whole forms. The shared state is currentForms and currentType, the type key of
 * the selected form. reloadForms rebuilds the list and spinner from DbHelper, and loadForm fills
 * the editors and field rows for currentType. Each change is written through DbHelper first, then
 * one of those two is called so the screen is redrawn from the database rather than patched in
 * place.
 */
package com.taltador.studentaffairs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.taltador.studentaffairs.MainActivity
import com.taltador.studentaffairs.R
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FieldDef
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FormDef
import com.taltador.studentaffairs.databinding.DialogFieldEditBinding
import com.taltador.studentaffairs.databinding.DialogFormNewBinding
import com.taltador.studentaffairs.databinding.FragmentFormDesignBinding

/**
 * 设计表单：编辑当前表单的标题/备注、管理条目（可新建表单、删除表单、恢复默认）。
 */
class FormDesignFragment : Fragment() {

    private var _binding: FragmentFormDesignBinding? = null
    /**
     * Throws if read after onDestroyView has cleared _binding, so it may only be used while the
     * view exists.
     */
    private val binding get() = _binding!!
    private lateinit var db: DbHelper

    private var currentForms: List<FormDef> = emptyList()
    /**
     * A blank value means no form is chosen yet. reloadForms replaces a blank or stale value with
     * the first form's type.
     */
    private var currentType: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The helper is created again each time the view is created, and every list on this screen
        // is read from it.
        db = DbHelper(requireContext())
        _binding = FragmentFormDesignBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.setBottomNavVisible(true)

        binding.btnBack.setOnClickListener { back() }
        binding.btnSaveMeta.setOnClickListener { saveMeta() }
        binding.btnInsertTime.setOnClickListener { insertNowTime() }
        binding.btnAddField.setOnClickListener { showEditDialog(null) }
        binding.btnAddForm.setOnClickListener { showNewFormDialog() }
        binding.btnDeleteForm.setOnClickListener { confirmDeleteForm() }
        binding.btnResetFields.setOnClickListener { confirmResetFields() }

        // reloadForms must settle currentType before loadForm runs, because loadForm reads the
        // form and its fields by that key.
        reloadForms { loadForm() }
    }

    private fun back() {
        (activity as? MainActivity)?.let {
            // Returns to the previous screen when there is one; otherwise shows HomeFragment
            // without adding a back-stack entry.
            if (it.supportFragmentManager.backStackEntryCount > 0) it.supportFragmentManager.popBackStack()
            else it.show(HomeFragment(), addToStack = false)
        }
    }

    /** 刷新表单下拉（标题→type 映射）。 */
    private fun reloadForms(after: (() -> Unit)? = null) {
        currentForms = db.getForms()
        // Covers the first load and the case where the selected form was deleted. With no forms at
        // all, currentType becomes an empty string and loadForm later does nothing.
        if (currentType.isBlank() || currentForms.none { it.type == currentType }) {
            currentType = currentForms.firstOrNull()?.type ?: ""
        }
        binding.spForm.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item, currentForms.map { it.title })
        val sel = currentForms.indexOfFirst { it.type == currentType }
        // The selection is set before the listener is attached. Any later callback for the same
        // position is ignored by the t != currentType check, so the form is not loaded twice.
        if (sel >= 0) binding.spForm.setSelection(sel)
        binding.spForm.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // getOrNull ignores a position that is out of range for the current list.
                val t = currentForms.getOrNull(pos)?.type ?: return
                if (t != currentType) { currentType = t; loadForm() }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        // Runs synchronously, after currentType and the spinner are consistent.
        after?.invoke()
    }

    private fun currentForm(): FormDef? = currentForms.firstOrNull { it.type == currentType }

    /** 用当前表单数据刷新顶部标题/备注与条目列表。 */
    private fun loadForm() {
        // With no matching form, the fields keep their old contents.
        val f = currentForm() ?: return
        binding.etTitle.setText(f.title)
        binding.etSheet.setText(f.sheetName)
        binding.etRemark.setText(f.remark)
        renderFieldList(db.getFields(currentType))
    }

    private fun saveMeta() {
        if (currentType.isBlank()) return
        val title = binding.etTitle.text?.toString()?.trim().orEmpty()
        if (title.isBlank()) { toast("标题不能为空"); return }
        // Excluding the current type lets a form be saved under its own unchanged title without
        // being reported as a duplicate.
        if (db.isTitleDuplicated(title, excludeType = currentType)) {
            toast("标题「$title」已被其他表单使用，请换一个"); return
        }
        // A blank sheet name falls back to the title. For example, a title "Leave" with an empty
        // sheet field saves the sheet as "Leave".
        val sheet = binding.etSheet.text?.toString()?.trim().orEmpty().ifBlank { title }
        val remark = binding.etRemark.text?.toString()?.trim().orEmpty()
        db.saveFormMeta(currentType, title, sheet, remark)
        toast("已保存")
        // Only the spinner labels are rebuilt. loadForm is not called, so the edited text stays as
        // typed.
        reloadForms()         // 标题变了，刷新下拉
    }

    /** 把当前时间（yyyy-MM-dd HH:mm）追加到备注文本框末尾（用户再点保存生效）。 */
    private fun insertNowTime() {
        val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA)
            .format(java.util.Date())
        val cur = binding.etRemark.text?.toString() ?: ""
        // Empty remark: it becomes just the stamp. A remark already ending in "；" or ";" gets the
        // stamp appended directly. Anything else gets "；" inserted between the text and the stamp.
        val merged = if (cur.isBlank()) stamp else {
            val sep = if (cur.endsWith("；") || cur.endsWith(";")) "" else "；"
            "$cur$sep$stamp"
        }
        binding.etRemark.setText(merged)
        // Moves the cursor to the end so the user can keep typing after the stamp.
        binding.etRemark.setSelection(merged.length)
    }

    /** 新建表单：填标题 → 选"空白"或"复制当前表单"。 */
    private fun showNewFormDialog() {
        val b = DialogFormNewBinding.inflate(layoutInflater)
        b.etTitle.setText("")
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle("新建表单").setView(b.root)
            .setNegativeButton("取消", null).setPositiveButton("创建", null).create()
        dlg.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The positive button's click handler is replaced after show, so a failed check only shows
        // a toast and the dialog stays open.
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val title = b.etTitle.text?.toString()?.trim().orEmpty()
                if (title.isBlank()) { toast("请输入表单标题"); return@setOnClickListener }
                if (db.isTitleDuplicated(title, excludeType = null)) { toast("标题「$title」已存在"); return@setOnClickListener }
                // Fields are copied only when the copy option is checked and a current form
                // exists. Otherwise copyFrom is null.
                val copyFrom = if (b.rgSource.checkedRadioButtonId == R.id.rbCopy && currentType.isNotBlank())
                    currentType else null
                // The title is passed as both of the first two arguments. The returned type
                // becomes currentType, so the reload that follows selects the new form.
                val newType = db.createForm(title, title, copyFrom)
                currentType = newType
                dlg.dismiss()
                toast("已创建「$title」")
                reloadForms { loadForm() }
            }
        }
        dlg.show()
    }

    private fun confirmDeleteForm() {
        val f = currentForm() ?: return
        // Deleting the last form is refused, so the spinner never becomes empty from this screen.
        if (currentForms.size <= 1) { toast("至少保留一张表单"); return }
        val records = db.countRecords(f.type)
        AlertDialog.Builder(requireContext()).setTitle("删除表单")
            .setMessage("确定删除「${f.title}」吗？\n该表单已有 $records 条登记记录，记录不会删除，但后续无法再按它新建登记。")
            .setPositiveButton("删除") {_,_ ->
                db.deleteForm(f.type); currentType = ""
                reloadForms { loadForm() }; toast("已删除")
            }
            .setNegativeButton("取消", null).show()
    }

    private fun confirmResetFields() {
        AlertDialog.Builder(requireContext()).setTitle("恢复默认条目？")
            .setMessage("将重置本表单的标题、备注与全部条目，已登记的记录数据仍会保留。")
            .setPositiveButton("恢复") {_,_ ->
                db.resetFormFields(currentType); reloadForms { loadForm() }; toast("已恢复默认")
            }
            .setNegativeButton("取消", null).show()
    }

    /** 把字符串按中英文逗号 / 换行 / 中英文分号 / 顿号 切分为选项数组。 */
    private fun splitOptions(raw: String): List<String> =
        raw.split("，", ",", "\n", ";", "；", "、")
            .map { it.trim() }
            .filter { it.isNotEmpty() }

    private fun showEditDialog(existing: FieldDef?) {
        val b = DialogFieldEditBinding.inflate(layoutInflater)
        // Spinner positions follow the FieldType.values() order. Lines that map
        // selectedItemPosition back to a type depend on this order.
        val types = FieldType.values()
        b.spType.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_dropdown_item, types.map { it.cn })
        b.etOptions.hint = "下拉可选项（中英文逗号 / 换行 / 分号均可分隔）"
        if (existing != null) {
            b.etLabel.setText(existing.label)
            b.cbRequired.isChecked = existing.required
            // Options are joined with "，", which splitOptions accepts as a separator, so saving
            // unchanged text gives the same list back.
            b.etOptions.setText(existing.options.joinToString("，"))
            b.spType.setSelection(types.indexOf(existing.type))
        }
        // 光标移动到 label 文字末尾
        b.etLabel.setSelection(b.etLabel.text?.length ?: 0)

        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(if (existing == null) "添加条目" else "编辑条目")
            .setView(b.root)
            .setNegativeButton("取消", null)
            .setPositiveButton("保存", null)
            .create()
        dlg.window?.setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dlg.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        dlg.setOnShowListener {
            // Posting defers the first visibility update until the spinner has applied its initial
            // selection. Later changes go through the listener below.
            b.spType.post { updateOptionsVisibility(b) }
            b.spType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = updateOptionsVisibility(b)
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }

            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val label = b.etLabel.text?.toString()?.trim().orEmpty()
                if (label.isBlank()) { toast("条目名称不能为空"); return@setOnClickListener }
                // Maps the spinner position back to FieldType by the same values() order used to
                // fill the adapter.
                val type = types[b.spType.selectedItemPosition]
                val required = b.cbRequired.isChecked
                val options = splitOptions(b.etOptions.text?.toString().orEmpty())
                // A SELECT field needs at least one non-empty option. Input such as " , ，" splits
                // to nothing and is rejected. For other types the parsed options are still passed
                // to the database.
                if (type == FieldType.SELECT && options.isEmpty()) {
                    toast("下拉类别至少填写一个选项"); return@setOnClickListener
                }
                // A null existing means adding a new field to currentType; otherwise the existing
                // definition is updated.
                if (existing == null) db.addField(currentType, label, type, required, options)
                else db.updateField(existing, currentType, label, type, required, options)
                dlg.dismiss(); loadForm(); toast("已保存")
            }
        }
        dlg.show()
    }

    // 切换类别时联动"下拉选项"输入框显隐。
    private fun updateOptionsVisibility(b: DialogFieldEditBinding) {
        val t = FieldType.values()[b.spType.selectedItemPosition]
        b.tilOptions.visibility = if (t == FieldType.SELECT) View.VISIBLE else View.GONE
    }

    private fun toast(msg: String) =
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    private fun renderFieldList(fields: List<FieldDef>) {
        val container = binding.fieldListContainer
        container.removeAllViews()
        // Shows the empty-state text only when the form has no fields.
        binding.tvFieldEmpty.visibility = if (fields.isEmpty()) View.VISIBLE else View.GONE
        val inflater = LayoutInflater.from(requireContext())
        fields.forEachIndexed { i, def ->
            val row = inflater.inflate(R.layout.item_field, container, false)
            // Displays a 1-based index, so the first field reads "1.".
            row.findViewById<TextView>(R.id.tvIndex).text = "${i + 1}."
            row.findViewById<TextView>(R.id.tvLabel).text = def.label
            row.findViewById<TextView>(R.id.tvRequired).visibility =
                if (def.required) View.VISIBLE else View.GONE
            val meta = buildString {
                append(def.type.cn)
                // Only SELECT rows list their options. For example, options A and B give the type
                // name followed by "：A / B".
                if (def.type == FieldType.SELECT) append("：").append(def.options.joinToString(" / "))
            }
            row.findViewById<TextView>(R.id.tvMeta).text = meta
            row.findViewById<View>(R.id.btnUp).apply {
                // INVISIBLE hides the up arrow on the first row while keeping its space, so the
                // arrows of all rows stay aligned. The down arrow is hidden the same way on the
                // last row.
                visibility = if (i == 0) View.INVISIBLE else View.VISIBLE
                // Moves by the index captured when the row was drawn. loadForm redraws every row,
                // so the indices match the new order.
                setOnClickListener { db.moveField(currentType, i, up = true); loadForm() }
            }
            row.findViewById<View>(R.id.btnDown).apply {
                visibility = if (i == fields.size - 1) View.INVISIBLE else View.VISIBLE
                setOnClickListener { db.moveField(currentType, i, up = false); loadForm() }
            }
            row.findViewById<View>(R.id.btnEdit).setOnClickListener { showEditDialog(def) }
            row.findViewById<View>(R.id.btnDel).setOnClickListener {
                AlertDialog.Builder(requireContext())
                    .setTitle("删除条目")
                    .setMessage("确定删除「${def.label}」吗？已保存记录中该字段的值仍会保留，导出时会作为附加列输出。")
                    .setPositiveButton("删除") {_,_ ->
                        db.deleteField(def.id); loadForm()
                    }
                    .setNegativeButton("取消", null).show()
            }
            container.addView(row)
        }
    }

    /**
     * Reloads whenever the fragment resumes, so changes made elsewhere appear. On first display
     * this repeats the load already done in onViewCreated.
     */
    override fun onResume() { super.onResume(); reloadForms { loadForm() } }
    /**
     * Drops the binding so views are not referenced after destruction.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
