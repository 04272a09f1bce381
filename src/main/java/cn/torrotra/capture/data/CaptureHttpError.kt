/*
 * Carries the HTTP status code alongside the failure message.
 */
package cn.torrotra.capture.data

class CaptureHttpError(val status: Int, message: String) : IllegalStateException(message)
