/*
 * Recolors the text of the given AlertDialog's negative and positive buttons once the dialog
 * appears.
 */
package com.branotor.branotor.Fragment

import android.content.DialogInterface
import android.graphics.Color

import androidx.appcompat.app.AlertDialog

class ResetProgressDialogShowListener(private val dialog: AlertDialog) : DialogInterface.OnShowListener{

    /**
     * AlertDialog buttons only exist after the dialog is shown, so getButton is called here rather
     * than at construction.
     */
    override fun onShow(dialogInterface: DialogInterface?) {

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#c93400"))
    }
}
