/*
 * One self-check item of a guide task: its id and label.
 */
package cn.torrotra.capture.domain

data class GuideCheck(val id: String, val label: String)
