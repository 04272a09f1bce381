/*
 * A separate exception type for login failures, otherwise a plain IllegalStateException.
 */
package cn.torrotra.capture.data

class CaptureLoginError(message: String) : IllegalStateException(message)
