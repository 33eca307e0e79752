/*
 * Shows the home screen with one card per form, each with its record count, plus a summary line
 * and buttons that open other screens through MainActivity. The form list and counts are read from
 * DbHelper on a background thread, and the cards are then built on the UI thread. The view binding
 * only exists between onCreateView and onDestroyView, so the UI callback checks it before touching
 * any views. Loading runs again on every resume, which keeps the counts current after returning
 * from other screens.
 */
package com.taltador.studentaffairs.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taltador.studentaffairs.MainActivity
import com.taltador.studentaffairs.R
import com.taltador.studentaffairs.data.DbHelper
import com.taltador.studentaffairs.data.FormDefs
import com.taltador.studentaffairs.data.QueryFilter
import com.taltador.studentaffairs.databinding.FragmentHomeBinding

class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    /**
     * Throws if used after onDestroyView, when _binding has been cleared.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as? MainActivity)?.setBottomNavVisible(true)
        binding.btnGoHistory.setOnClickListener { (activity as MainActivity).show(HistoryFragment()) }
        binding.btnDesign.setOnClickListener { (activity as MainActivity).show(FormDesignFragment()) }
        binding.btnSmartEntry.setOnClickListener { (activity as MainActivity).show(SmartEntryFragment()) }
        loadForms()
    }

    private fun loadForms() {
        // The context is taken here, while attached; the worker may finish after Home is left.
        val ctx = requireContext().applicationContext
        Thread {
            val db = DbHelper(ctx)
            val forms = db.getForms()
            // Pairs each form with the number of records whose formType matches it. These pairs
            // drive both the cards and the total.
            val counts = forms.map { it to db.queryRecords(QueryFilter(formType = it.type)).size }
            // If the fragment has lost its activity, activity is null and the update is dropped.
            activity?.runOnUiThread {
                // The view may be destroyed while the worker runs, and touching binding then would
                // throw.
                if (_binding == null) return@runOnUiThread
                // Clearing the container first stops cards from piling up when loadForms runs
                // again.
                binding.formCardContainer.removeAllViews()
                val inflater = LayoutInflater.from(requireContext())
                for ((form, count) in counts) {
                    val card = inflater.inflate(
                        R.layout.item_form_card, binding.formCardContainer, false
                    )
                    card.findViewById<TextView>(R.id.tvCardTitle).text = form.title
                    val tvRemark = card.findViewById<TextView>(R.id.tvCardRemark)
                    // The remark view is only made visible when there is text, so forms without a
                    // remark show no remark line.
                    if (form.remark.isNotBlank()) {
                        tvRemark.visibility = View.VISIBLE
                        tvRemark.text = "备注：${form.remark}"
                    }
                    card.findViewById<TextView>(R.id.tvCardCount).text = "已登记 $count 条记录"
                    card.setOnClickListener { (activity as MainActivity).openForm(form.type) }
                    binding.formCardContainer.addView(card)
                }
                // For example, forms with 3 and 5 records give a total of 8.
                val total = counts.sumOf { it.second }
                // Counts only loss-form records in the 待回访 status, separately from the per-form
                // totals.
                val pending = db.queryRecords(QueryFilter(formType = FormDefs.TYPE_LOSS, status = "待回访")).size
                binding.tvStats.text =
                    "表单数量：${forms.size} 张 · 累计登记 ${total} 条\n其中待回访学员 $pending 人"
            }
        }.start()
    }

    override fun onResume() {
        super.onResume()
        loadForms()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
