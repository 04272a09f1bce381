/*
 * Lets only one import run at a time through an atomic flag, and tells registered observers when
 * that run ends.
 */
package cn.torrotra.capture.ui

import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

class CameraImportOwner {
    private val occupied = AtomicBoolean(false)
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    val running: Boolean get() = occupied.get()
    fun claim(): Boolean = occupied.compareAndSet(false, true)
    fun observe(listener: () -> Unit) { listeners.add(listener) }
    fun remove(listener: () -> Unit) { listeners.remove(listener) }
    /**
     * Listeners run after the flag clears, so a listener can claim again at once.
     */
    fun finish() { occupied.set(false); listeners.forEach { it() } }
}
