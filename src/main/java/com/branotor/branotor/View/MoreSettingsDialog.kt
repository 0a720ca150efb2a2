/*
 * A bottom sheet listing settings buttons that opens fully expanded, where buttons holding several
 * values move to the next value on each tap. The caller supplies buttons through addItems before
 * the view is built. onCreateView hands that list to MoreSettingsDialogListAdapter and installs a
 * position callback on the adapter. On a tap, a SettingsButtonWithValues advances selectedValue
 * and wraps to 0, the list is redrawn and itemClickListener receives the tapped button.
 */
package com.branotor.branotor.View

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.branotor.branotor.Adapter.MoreSettingsDialogListAdapter
import com.branotor.branotor.AppConfig
import com.branotor.branotor.Common.BottomSheetListView
import com.branotor.branotor.Models.NotificationActiveDaysModel
import com.branotor.branotor.Models.SettingsButton
import com.branotor.branotor.Models.SettingsButtonWithValues
import com.branotor.branotor.R

class MoreSettingsDialog : BottomSheetDialogFragment() {

    private val items: ArrayList<SettingsButton> = arrayListOf()
    var itemClickListener: ItemClickListener? = null
    var listAdapter: MoreSettingsDialogListAdapter? = null
    val currentWorkingDays: NotificationActiveDaysModel = AppConfig.currentNotificationDays
    lateinit var rootView: View
    lateinit var listView: BottomSheetListView


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Open the sheet fully expanded
        dialog.setOnShowListener {
            // The sheet container can only be found once the dialog is showing, which is why the
            // expansion happens in the show listener and not directly in onCreateDialog.
            val sheetInternal = dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout
            BottomSheetBehavior.from(sheetInternal).state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.dialog_more_settings, container, false)

        listView = rootView.findViewById(R.id.list_view)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE
        // context!! throws if the fragment is not attached. The adapter receives the list that
        // addItems filled.
        listAdapter = MoreSettingsDialogListAdapter(context!!, items)
        listView.adapter = listAdapter
        // Plain buttons skip the value step but still redraw the list and notify the listener.
        listAdapter?.itemClickListener = fun(position: Int) {
            if (listAdapter!!.items[position] is SettingsButtonWithValues) {
                val itemValues: SettingsButtonWithValues =
                    listAdapter!!.items[position] as SettingsButtonWithValues
                // Cycle to the next value, wrapping around at the end
                if (position >= 0) {
                    // Example: with three values and selectedValue 2, 2 + 1 is not below 3, so the
                    // value wraps to 0. With selectedValue 1 it moves on to 2.
                    if (itemValues.selectedValue + 1 < itemValues.values.size) {
                        itemValues.selectedValue++

                    } else {
                        itemValues.selectedValue = 0

                    }
                }

            }
            listAdapter?.notifyDataSetChanged()
            // The button handed over is already the one whose value just changed, so the listener
            // sees the new selectedValue.
            itemClickListener?.onItemClick(listView.getItemAtPosition(position) as SettingsButton)
        }


        return rootView
    }

    /**
     * Buttons are appended to the existing list, so calling this twice lists them twice.
     */
    fun addItems(items: ArrayList<SettingsButton>){
        this.items.addAll(items)
    }

    interface ItemClickListener {
        fun onItemClick(item: SettingsButton)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }


    companion object{
        val TAG = "MoreSettingsDialog"
        fun newInstance() = MoreSettingsDialog()
    }
}
