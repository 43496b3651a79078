/*
 * A bottom sheet that lets the user pick one report type from a list fetched from the server, then
 * submits it for the given table and objectId. Loading starts in onCreateView, which fills
 * dataList and refreshes the adapter built in onCreate. onViewCreated binds that adapter to a
 * single-choice list and records the tapped row in selectedPosition. The done button refuses to
 * send until a row is chosen. It then posts table, table_id and the chosen type text, and closes
 * the sheet only on success.
 */
package com.pelranor.app.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.JsonObject
import com.pelranor.app.R
import com.pelranor.app.rest.CommonApi
import com.kaopiz.kprogresshud.KProgressHUD

class ReportCommentDialog(val table: String, val objectId: String): BottomSheetDialogFragment() {
    val dataList = mutableListOf<String>()
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * The value -1 means no row has been chosen yet. Otherwise it is an index into dataList.
     */
    var selectedPosition = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter wraps dataList itself, so rows added later appear after
        // notifyDataSetChanged.
        adapter = ArrayAdapter(context!!, android.R.layout.simple_list_item_single_choice, dataList)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This runs before the view exists. The adapter is already built because onCreate runs
        // first.
        loadType()
        return inflater.inflate(R.layout.dialog_report_comment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.doneButton).setOnClickListener {
            if (selectedPosition == -1) {
                   Toast.makeText(context, R.string.report_type_required, Toast.LENGTH_SHORT).show()
            } else {
                KProgressHUD(context).apply {
                    setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    // With a 600 ms grace time, the spinner appears only if the request takes
                    // longer than that.
                    setGraceTime(600)
                    show()

                }.also {  hud ->
                    CommonApi.report(
                        JsonObject().apply {
                            addProperty("table", table)
                            addProperty("table_id", objectId)
                            addProperty("type", dataList[selectedPosition])
                        }
                        ) { success, _, msg ->
                        hud.dismiss()

                        if (success) {
                            dismiss()
                        }

                        // The server message is shown in both outcomes. On failure the sheet stays
                        // open so the user can try again.
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        requireView().findViewById<ListView>(R.id.listView).apply {
            adapter = this@ReportCommentDialog.adapter
        }
        requireView().findViewById<ListView>(R.id.listView).choiceMode = ListView.CHOICE_MODE_SINGLE

        requireView().findViewById<ListView>(R.id.listView).setOnItemClickListener { parent, view, position, id ->
            selectedPosition = position
        }
    }

    private fun loadType() {
        val hud = KProgressHUD(context).apply {
            setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            setGraceTime(600)
            show()
        }

        CommonApi.loadReportType { success, list, msg ->
            hud.dismiss()
            if (success) {
                 list?.let { list ->
                     dataList.addAll(list)
                     adapter.notifyDataSetChanged()
                 }
            } else {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
}

private const val TAG = "ReportCommentDialog"
