/*
 * Retrofit callback for a progress-reset request in which neither the response nor a failure
 * triggers any action.
 */
package com.branotor.branotor.Fragment

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetProgressCallback : Callback<Void> {
    override fun onFailure(call: Call<Void>, t: Throwable) {
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
    }
}
