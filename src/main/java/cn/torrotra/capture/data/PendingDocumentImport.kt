/*
 * Holds one queued import of document URIs for a project role, which can be paused.
 */
package cn.torrotra.capture.data

data class PendingDocumentImport(
    val projectId: String,
    val role: String,
    val guided: Boolean,
    val uris: List<String>,
    val paused: Boolean = false,
)
