/*
 * Declares an empty class with no members, state or behavior.
 */
package cn.torrotra.capture.data

class ExternalSyntheticBackportWithForwarding0 {
}
