/*
 * Shows a bottom sheet that lists languages with the current one checked, and reports the user's
 * choice to the attached context. The host must call addItems before the view is created, because
 * onCreateView reads items both to size the sheet and to build the adapter. Tapping a row checks
 * it and passes its Language to the context if the context implements ItemClickListener. After 200
 * ms the sheet marks isNewLanguagePicked and dismisses itself, and onDismiss hands that flag to
 * the context if it implements LanguageDialogEventListener.
 */
package com.branotor.branotor.View

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.branotor.branotor.Adapter.LanguageDialogListAdapter
import com.branotor.branotor.Common.BottomSheetListView
import com.branotor.branotor.Common.localized
import com.branotor.branotor.Models.Language
import com.branotor.branotor.R
import com.branotor.branotor.Utils.Utils

class LanguagePickerDialog : BottomSheetDialogFragment() {

    interface ItemClickListener {
        fun onItemClick(item: Language)
    }

    interface LanguageDialogEventListener {
        fun onDismiss(isNewLanguagePicked: Boolean)
    }

    companion object {
        val TAG = "LanguagePickerDialog"
        fun newInstance(): LanguagePickerDialog {
            return LanguagePickerDialog()
        }
    }

    lateinit var rootView: View
    lateinit var languagePickerTitle: TextView

    lateinit var listView: BottomSheetListView
    var listAdapter: LanguageDialogListAdapter? = null
    var selectedLanguage: Language? = null
    /**
     * Only the delayed click handler sets this, so it stays false when the sheet is closed any
     * other way.
     */
    var isNewLanguagePicked: Boolean = false
    private val items = ArrayList<Language>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.dialog_language_picker, container, false)
        languagePickerTitle = rootView.findViewById(R.id.language_picker_title)
        languagePickerTitle.text = "LanguagePicker_Title".localized()

        // With six or more languages the sheet is capped at 338 dp and the list scrolls inside it;
        // with five or fewer the sheet wraps to its content.
        if (items.size > 5)
            rootView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Utils.dpToPx(338)
            )
        else
            rootView.layoutParams =
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )

        listView = rootView.findViewById(R.id.list_view)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        listAdapter = LanguageDialogListAdapter(context!!, items)

        listView.adapter = listAdapter
        // Check the row of the currently selected language
        var index = 0
        for (item in items) {
            // Rows are matched by code rather than by object identity, so a selectedLanguage
            // instance that is separate from the list entries still gets checked; a null selection
            // checks no row.
            if (item.code == selectedLanguage?.code) {
                listView.setItemChecked(index, true)
            }
            index++
        }

        listAdapter?.itemClickListener = { position: Int ->
            listView.setItemChecked(position, true)
            listAdapter?.notifyDataSetChanged()

            val listener = context
            if (listener is ItemClickListener) {
                listener.onItemClick(listView.getItemAtPosition(position) as Language)
            }

            Handler().postDelayed({
                isNewLanguagePicked = true
                dismiss()
            }, 200)
        }

        return rootView
    }

    fun addItems(items: ArrayList<Language>, selectedLanguage: Language) {
        this.selectedLanguage = selectedLanguage
        // This appends rather than replaces, so each call adds to any languages already held.
        this.items.addAll(items)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // The listener is the context the fragment is attached to, found by checking its type
        // rather than by registering a listener.
        val listener = context
        if (listener is LanguageDialogEventListener) {
            listener.onDismiss(isNewLanguagePicked)
        }

        super.onDismiss(dialog)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
