/*
 * Dialog click handler that clears progress in the local database first, then enqueues the
 * matching server reset asynchronously.
 */
package com.branotor.branotor.Fragment

import android.content.DialogInterface

import com.branotor.branotor.DataBase.DB
import com.branotor.branotor.Utils.Networking.API

object ResetProgressClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        DB.resetProgress()
        API.instance().resetProgress().enqueue(ResetProgressCallback())
    }
}
