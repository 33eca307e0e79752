/*
 * Builds an input form at runtime from the FormDef that DbHelper returns, with one text input per
 * field. It fills the form from a saved record, a JSON prefill or a stored draft, and writes
 * validated values back on a background thread. buildFields stores a getter and setter for each
 * field in controls, keyed by field key. loadData, collect, validate, setDefaultDates and the
 * reset button all read and write through that map, so buildFields must run before any of them.
 * onCreateView assigns form and recordId before onViewCreated uses them.
 */
package com.taltador.studentaffairs.ui

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.taltador.studentaffairs.MainActivity
import com.taltador.studentaffairs.R
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FieldDef
import com.taltador.studentaffairs.data.FieldType
import com.taltador.studentaffairs.data.FormDef
import com.taltador.studentaffairs.data.FormDefs
import com.taltador.studentaffairs.databinding.FragmentFormBinding
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.json.JSONObject

class FormFragment : Fragment() {

    companion object {
        private const val ARG_FORM = "formType"
        private const val ARG_RECORD = "recordId"
        private const val ARG_PREFILL = "prefillJson"

        /**
         * A recordId of -1 (the default) means a new record, because loadData and save treat only
         * values above zero as an existing row. The prefill string is put into the arguments only
         * when it is non-null.
         */
        fun newInstance(formType: String, recordId: Long = -1, prefillJson: String? = null): FormFragment =
            FormFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_FORM, formType)
                    putLong(ARG_RECORD, recordId)
                    if (prefillJson != null) putString(ARG_PREFILL, prefillJson)
                }
            }
    }

    /**
     * Assigned in onCreateView; reading it before then throws.
     */
    private lateinit var form: FormDef
    private var recordId: Long = -1

    private var _binding: FragmentFormBinding? = null
    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    // An input field together with accessors for reading and writing its value
    private class Control(
        val layout: TextInputLayout,
        val get: () -> String,
        val set: (String) -> Unit
    )

    /**
     * A map put replaces any earlier entry, so if two fields share a key, only the last one's
     * control is read or written, although both views are added.
     */
    private val controls = mutableMapOf<String, Control>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        /**
         * The form type argument is required; the !! throws for an instance created without it.
         */
        val type = requireArguments().getString(ARG_FORM)!!
        form = DbHelper(requireContext()).getForm(type)
        recordId = requireArguments().getLong(ARG_RECORD, -1)
        _binding = FragmentFormBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.setBottomNavVisible(false)
        binding.tvFormTitle.text = form.title
        binding.tvDraftHint.text = buildString {
            append("带 ＊ 为必填项")
            if (form.remark.isNotBlank()) { append("\n备注："); append(form.remark) }
        }
        // buildFields must come before loadData, since loadData fills fields through controls.
        buildFields()
        binding.btnSave.setOnClickListener { save() }
        binding.btnDraft.setOnClickListener {
            // A draft skips validation, so empty required fields and malformed phone numbers are
            // stored as they are.
            DbHelper(requireContext()).saveDraft(form.type, collect(false))
            Toast.makeText(context, "草稿已保存", Toast.LENGTH_SHORT).show()
        }
        binding.btnReset.setOnClickListener {
            // After clearing every field, setDefaultDates puts today's date back into the apply
            // date.
            controls.values.forEach { it.set("") }
            setDefaultDates()
        }
        binding.btnCancel.setOnClickListener { parentFragmentManager.popBackStack() }
        loadData()
    }

    private fun buildFields() {
        val inflater = LayoutInflater.from(requireContext())
        for (f in form.fields) {
            val inputLayout: TextInputLayout = when (f.type) {
                FieldType.SELECT -> {
                    val layout = inflater.inflate(R.layout.view_input_select, binding.fieldContainer, false)
                        as TextInputLayout
                    val etInput = layout.findViewById<MaterialAutoCompleteTextView>(R.id.input)
                    // The set lambda calls setText with filtering off, so restoring a value does
                    // not open the filtered dropdown.
                    etInput.setSimpleItems(f.options.toTypedArray())
                    controls[f.key] = Control(
                        layout,
                        { etInput.text?.toString()?.trim().orEmpty() },
                        { etInput.setText(it, false) }
                    )
                    layout
                }
                FieldType.MULTILINE -> {
                    val layout = inflater.inflate(R.layout.view_input_text, binding.fieldContainer, false)
                        as TextInputLayout
                    val etInput = layout.findViewById<EditText>(R.id.input)
                    etInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    etInput.minLines = 3
                    etInput.gravity = Gravity.TOP
                    controls[f.key] = Control(
                        layout,
                        { etInput.text?.toString()?.trim().orEmpty() },
                        { etInput.setText(it) }
                    )
                    layout
                }
                FieldType.DATE -> {
                    val layout = inflater.inflate(R.layout.view_input_text, binding.fieldContainer, false)
                        as TextInputLayout
                    val etInput = layout.findViewById<EditText>(R.id.input)
                    // The date text cannot be typed; it changes only through the picker opened on
                    // click.
                    etInput.inputType = InputType.TYPE_NULL
                    etInput.isFocusable = false
                    etInput.keyListener = null
                    etInput.setOnClickListener { showDatePicker(f, etInput) }
                    controls[f.key] = Control(
                        layout,
                        { etInput.text?.toString()?.trim().orEmpty() },
                        { etInput.setText(it) }
                    )
                    layout
                }
                FieldType.NUMBER -> {
                    val layout = inflater.inflate(R.layout.view_input_text, binding.fieldContainer, false)
                        as TextInputLayout
                    val etInput = layout.findViewById<EditText>(R.id.input)
                    // Decimals are allowed, but the value is still read and stored as a string.
                    etInput.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    controls[f.key] = Control(
                        layout,
                        { etInput.text?.toString()?.trim().orEmpty() },
                        { etInput.setText(it) }
                    )
                    layout
                }
                else -> {
                    val layout = inflater.inflate(R.layout.view_input_text, binding.fieldContainer, false)
                        as TextInputLayout
                    val etInput = layout.findViewById<EditText>(R.id.input)
                    if (f.type == FieldType.PHONE) etInput.inputType = InputType.TYPE_CLASS_PHONE
                    controls[f.key] = Control(
                        layout,
                        { etInput.text?.toString()?.trim().orEmpty() },
                        { etInput.setText(it) }
                    )
                    layout
                }
            }
            // Required fields get the ＊ prefix that the hint text above refers to.
            inputLayout.hint = if (f.required) "＊" + f.label else f.label
            binding.fieldContainer.addView(inputLayout)
        }
        setDefaultDates()
    }

    private fun showDatePicker(f: FieldDef, et: EditText) {
        val c = Calendar.getInstance()
        val cur = et.text?.toString()
        // Start the picker at the date already entered, if it can be parsed
        if (!cur.isNullOrBlank()) {
            try {
                // Expects yyyy-MM-dd and subtracts 1 because Calendar months are zero-based. Text
                // with fewer than three parts or non-numbers throws, the exception is ignored, and
                // the picker starts at today. Calendar is lenient, so "2024-13-01" rolls over to
                // January 2025.
                val parts = cur.split("-")
                c.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
            } catch (_: Exception) {}
        }
        DatePickerDialog(requireContext(), { _, y, m, d ->
            val v = String.format(Locale.CHINA, "%04d-%02d-%02d", y, m + 1, d)
            et.setText(v)
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun setDefaultDates() {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().time)
        // Only a field keyed "apply_date" gets a default, and only when it is empty. This runs
        // before loadData, which can then overwrite it.
        form.fields.filter { it.key == "apply_date" }.forEach {
            if (controls[it.key]?.get().isNullOrBlank()) {
                controls[it.key]?.set(today)
            }
        }
    }

    private fun loadData() {
        // Sources are tried in order: existing record, then prefill, then draft. An id above zero
        // whose record is not found falls through to the prefill and draft checks.
        if (recordId > 0) {
            val rec = DbHelper(requireContext()).getRecord(recordId)
            if (rec != null) {
                form.fields.forEach { f ->
                    controls[f.key]?.set(rec.data.optString(f.key))
                }
                return
            }
        }
        val prefill = requireArguments().getString(ARG_PREFILL)
        if (!prefill.isNullOrBlank()) {
            try {
                val j = JSONObject(prefill)
                form.fields.forEach { f -> controls[f.key]?.set(j.optString(f.key)) }
                Toast.makeText(context, "已带入智能录入内容，请核对后保存", Toast.LENGTH_SHORT).show()
            } catch (_: Exception) {}
            return
        }
        val draft = DbHelper(requireContext()).getDraft(form.type)
        if (draft != null) {
            // A draft is offered only when no record was loaded and there is no prefill. Closing
            // the dialog without choosing a button keeps the draft.
            AlertDialog.Builder(requireContext())
                .setTitle("发现未提交的草稿")
                .setMessage("是否恢复上次保存的草稿内容？")
                .setPositiveButton("恢复") { _, _ ->
                    form.fields.forEach { f -> controls[f.key]?.set(draft.first.optString(f.key)) }
                }
                .setNegativeButton("丢弃") { _, _ ->
                    DbHelper(requireContext()).clearDraft(form.type)
                }
                .show()
        }
    }

    private fun collect(strict: Boolean): JSONObject {
        val obj = JSONObject()
        // Every field key gets an entry; a field without a control is written as "".
        for (f in form.fields) {
            val v = controls[f.key]?.get().orEmpty()
            obj.put(f.key, v)
        }
        return obj
    }

    private fun validate(): String? {
        for (f in form.fields) {
            val v = controls[f.key]?.get().orEmpty()
            // Fields are checked in form order, and only the first error is returned.
            if (f.required && v.isBlank()) return "「${f.label}」为必填项"
            if (f.type == FieldType.PHONE && v.isNotBlank()) {
                // A non-blank phone must be 1 followed by ten more digits. For example
                // "13800000000" passes, while "2380000000" and a 10-digit number fail. A blank
                // optional phone is not checked.
                if (!Regex("^1\\d{10}$").matches(v)) return "「${f.label}」请输入 11 位手机号"
            }
        }
        if (form.type == FormDefs.TYPE_CHANGE) {
            val start = controls["start_date"]?.get().orEmpty()
            val end = controls["end_date"]?.get().orEmpty()
            // Compares strings, which matches date order only for zero-padded yyyy-MM-dd. For
            // example "2024-03-10" > "2024-02-28", so a start on the 10th of March with an end on
            // the 28th of February is rejected.
            if (start.isNotBlank() && end.isNotBlank() && start > end) return "起止日期无效：开始日期晚于结束日期"
        }
        return null
    }

    private fun save() {
        val err = validate()
        if (err != null) { Toast.makeText(context, err, Toast.LENGTH_LONG).show(); return }
        val data = collect(false)
        // Maps each field key to its label; it is stored together with the data.
        val labels = JSONObject().apply { form.fields.forEach { put(it.key, it.label) } }
        // The database write runs off the UI thread, and the toast and navigation are posted back
        // to it; the navigation runs only while the form is still added.
        val ctx = requireContext().applicationContext
        Thread {
            val db = DbHelper(ctx)
            // Updating an existing record leaves any draft of this type in place; only an insert
            // clears it.
            if (recordId > 0) {
                db.updateRecord(recordId, form.type, data, labels)
            } else {
                db.insertRecord(form.type, data, labels)
                db.clearDraft(form.type)
            }
            // If the fragment is detached by then, activity is null and neither the toast nor
            // navigation runs.
            activity?.runOnUiThread {
                Toast.makeText(ctx, "保存成功", Toast.LENGTH_SHORT).show()
                // When the activity still exists but the fragment is no longer added, the toast
                // shows and navigation is skipped.
                if (!isAdded) return@runOnUiThread
                parentFragmentManager.popBackStack()
                (activity as? MainActivity)?.show(HistoryFragment(), false)
            }
        }.start()
    }

    /**
     * Dropping the binding releases the destroyed view hierarchy; binding must not be read after
     * this.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
