/*
 * Builds fresh process state and starts the launcher. It then starts each activity the app asks
 * for until one of the two first screens is up, lets that screen settle and draws it to a PNG.
 */
package com.branotor.branotor

import com.branotor.branotor.Activity.LanguagePairSelectActivity
import com.branotor.branotor.Activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's run: the app started from its launcher entry under Robolectric, against the API
 * stand-in, until its first screen is up; that screen is saved as target/first-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppRun {
    @Test
    fun run() {
        Harness.freshProcess()
        Harness.launch()
        var screen: android.app.Activity? = null
        Harness.waitFor("the first screen") {
            // Kept once set, so the first activity the launcher starts must be one of these two
            // screens, or the wait times out.
            screen = screen ?: Harness.startNextActivity()
            screen is LanguagePairSelectActivity || screen is MainActivity
        }
        // Two seconds of real time, stepped, let requests answer and animations end before the
        // picture is taken.
        Harness.settle(2000)
        val file = File("target/first-screen.png")
        // NATIVE graphics mode makes the drawing produce real pixels, and the 400 by 800 dp
        // qualifier fixes the window's size.
        Harness.screenshot(screen!!, file)
        println("First screen: ${screen!!.javaClass.simpleName}, saved as ${file.absolutePath}")
    }
}
