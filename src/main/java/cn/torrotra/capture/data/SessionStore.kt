/*
 * Keeps one session cookie per origin, read, replaced or removed by origin.
 */
package cn.torrotra.capture.data

interface SessionStore {
  fun get(origin: String): String?

  fun put(origin: String, cookie: String)

  fun clear(origin: String)
}
