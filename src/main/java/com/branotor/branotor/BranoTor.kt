/*
 * Application subclass that sets up the SDKs at process start and keeps the application context in
 * a static field for code that has no Activity.
 */
package com.branotor.branotor

import android.app.Application
import android.content.Context
import androidx.emoji.bundled.BundledEmojiCompatConfig
import androidx.emoji.text.EmojiCompat
import com.adapty.Adapty
import io.branch.referral.Branch
import net.danlew.android.joda.JodaTimeAndroid

class BranoTor : Application() {

    companion object {
        /**
         * Set in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var context : Context
    }

    override fun onCreate() {
        super.onCreate()
        Adapty.activate( getApplicationContext(), "YOUR_ADAPTY_PUBLIC_KEY")
        val config = BundledEmojiCompatConfig(this)
        EmojiCompat.init(config)
        JodaTimeAndroid.init(this);
        context = getApplicationContext()
        Branch.getAutoInstance(this)
    }
}
