/*
 * Pairs one plan with a string-keyed map of bindings, which defaults to empty.
 */
package cn.torrotra.capture.domain

data class GuideCache(
  val plan: GuidePlan,
  val bindings: Map<String, GuideBinding> = emptyMap(),
)
