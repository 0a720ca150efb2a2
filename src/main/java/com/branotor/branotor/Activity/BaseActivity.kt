/*
 * Base activity that makes itself the receiver of networking errors and sends the user back to the
 * launcher when it is rebuilt from saved state in a fresh process. It registers as the API error
 * handler in onCreate and again in onResume, so errors go to the activity that was last created or
 * resumed. The companion flag separates a restore inside a running process from a restore after
 * the process was restarted.
 */
package com.branotor.branotor.Activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.branotor.branotor.Manager.NetworkManager
import com.branotor.branotor.Utils.Networking.API
import com.branotor.branotor.Utils.Networking.ErrorHandler

open class BaseActivity : AppCompatActivity(), ErrorHandler {
    companion object{
        /**
         * Lives in the companion object, so it is per process and starts false again after a
         * restart, while the saved Bundle can still hold StateSaved.
         */
        var bInit = false;
    }
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("StateSaved", true)
        super.onSaveInstanceState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        API.errorHandler = this

        if(savedInstanceState != null) {
            val isSaved = savedInstanceState.getBoolean("StateSaved", false)
            Log.v("save_state_bug", "state_saved: $isSaved binit = $bInit")
            // Saved state with bInit still false means the process was restarted: the launcher is
            // opened instead. The return skips setting bInit.
            if (isSaved && !bInit) {
                startActivity(Intent(getApplicationContext(), LauncherActivity::class.java))
                finish()
                return
            }
        }
        else{
            Log.v("save_state_bug", "NOT SAVED")
        }

        bInit = true;
    }

    override fun onResume() {
        // Registering again here puts the error handler back on this activity when it returns to
        // the foreground after another activity replaced it.
        API.errorHandler = this
        super.onResume()
    }

    override fun handleError(errorString: String?): Boolean {
        // runOnUiThread lets the dialog be shown no matter which thread reports the error.
        runOnUiThread {
            NetworkManager.showApiError(this)
        }
        return false
    }

    override fun handleNoInternet() {
        runOnUiThread {
            NetworkManager.showNoInternetError(this)
        }
    }
}
