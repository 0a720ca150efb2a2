// Stand-in for the Facebook SDK's entry point: the application context it was started with.
package com.facebook

import android.content.Context

object FacebookSdk {
    private var applicationContext: Context? = null

    @JvmStatic fun sdkInitialize(context: Context) {
        applicationContext = context.applicationContext
    }

    /**
     * Before sdkInitialize this throws NullPointerException, unlike the SDK's
     * FacebookSdkNotInitializedException.
     */
    @JvmStatic fun getApplicationContext(): Context = applicationContext!!
}
