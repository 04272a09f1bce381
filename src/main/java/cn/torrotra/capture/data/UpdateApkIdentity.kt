/*
 * Identifies an update APK; as a data class, its signers compare as a set, so order is ignored.
 */
package cn.torrotra.capture.data

data class UpdateApkIdentity(
  val applicationId: String,
  val versionCode: Long,
  val signers: Set<String>,
)
