/*
 * Carries the refreshed guide plan together with the failure that interrupted submission.
 */
package cn.torrotra.capture.data

import cn.torrotra.capture.domain.GuidePlan

class GuideSubmitError(
    val plan: GuidePlan,
    cause: Throwable
) : IllegalStateException("提交状态已刷新：${cause.message}。请按当前任务继续。", cause)
