/*
 * Immutable value pairing an image with its caption and alt text.
 */
package cn.torrotra.capture.data

data class GuideFrame(val image: String, val caption: String, val alt: String)
