package com.branotor.branotor.Utils.Networking

/**
 * Hook for API's interceptor: handleError returns true to mark a server error as handled, and
 * handleNoInternet reports a lost connection.
 */
interface ErrorHandler {
    fun handleError(errorString: String?): Boolean
    fun handleNoInternet()
}
