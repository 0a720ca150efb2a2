/*
 * Base class of the app tests. Before each test, the singletons are reset as a new process would
 * have them, and serverUser finds this device's record by the app's stored token.
 */
package com.branotor.branotor

import com.branotor.stub.ApiServer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A test of the app as Android runs it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    /**
     * The shared ApiServer; serverUser throws a NullPointerException until the app has registered
     * and holds a token the server knows.
     */
    val server: ApiServer get() = Harness.server

    @Before
    fun freshProcess() = Harness.freshProcess()

    /** The server's record of this device. */
    fun serverUser(): ApiServer.User = server.users[AppConfig.token]!!
}
