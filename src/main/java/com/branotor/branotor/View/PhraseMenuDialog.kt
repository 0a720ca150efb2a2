/*
 * The caller creates the sheet, fills it with addItems, sets a click listener and shows it under
 * TAG. onCreateView then builds the list adapter from the collected items. A tap passes the row's
 * index to the listener before the sheet is dismissed.
 */
package com.branotor.branotor.View

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.branotor.branotor.Adapter.PhraseDialogListAdapter
import com.branotor.branotor.Common.BottomSheetListView
import com.branotor.branotor.Models.PhraseMenuItem
import com.branotor.branotor.R

/**
 * Bottom sheet of a phrase's actions; a tap reports the row's index and closes the sheet.
 */
class PhraseMenuDialog : BottomSheetDialogFragment() {

    /**
     * The dialog's own list: addItems copies entries in and each call appends, so two calls list
     * the entries twice.
     */
    private val items: ArrayList<PhraseMenuItem> = arrayListOf()
    /**
     * May stay null; a tap then only dismisses the sheet.
     */
    private var clickListener: ((index: Int) -> Unit)? = null
    /**
     * Set in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var listView: BottomSheetListView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.dialog_phrase_menu, container, false)
        listView = rootView.findViewById(R.id.list_view)
        // The adapter is built from items here, so addItems must run before the view is created.
        val listAdapter = PhraseDialogListAdapter(requireContext(), items)
        listAdapter.itemClickListener = { position ->
            clickListener?.invoke(position)
            dismiss()
        }
        listView.adapter = listAdapter
        return rootView
    }

    fun addItems(items: ArrayList<PhraseMenuItem>) {
        this.items.addAll(items)
    }

    fun setClickListener(listener: (index: Int) -> Unit) {
        clickListener = listener
    }

    companion object {
        /**
         * The tag under which the sheet is shown and looked up, as Harness.longTapMenu does.
         */
        val TAG = "PhraseMenuDialog"
        fun newInstance() = PhraseMenuDialog()
    }
}
