/*
 * Wraps an AtomicBoolean as a function that reads its current value on each call.
 */
package cn.torrotra.capture

import java.util.concurrent.atomic.AtomicBoolean

internal class AtomicBooleanGetter(private val flag: AtomicBoolean) : () -> Boolean {
    override fun invoke() = flag.get()
}
