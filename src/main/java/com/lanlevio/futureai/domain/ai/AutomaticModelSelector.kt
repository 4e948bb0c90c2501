/*
 * Routes a request to one model candidate. The prompt is classified into a task, and candidates
 * that fail a hard requirement are dropped with a reason stored under their id. The remaining
 * candidates are then either matched against the manual profile id or ranked by score. The shared
 * rejection map feeds the manual fallback, the explanation text and both ModelSelection results.
 */
package com.lanlevio.futureai.domain.ai

/** Deterministic router; it never invents a model or silently switches away from a manual choice. */
object AutomaticModelSelector {
    fun select(
        request: ModelRoutingRequest,
        candidates: List<ModelCandidate>,
    ): ModelSelection {
        val task = TaskClassifier.classify(request.prompt, request.requiresImages)
        // Insertion order keeps rejection reasons in candidate order for the explanation.
        val rejected = linkedMapOf<String, String>()
        val eligible = candidates.filter { candidate ->
            val reason = when {
                !candidate.enabled -> "服务商已停用"
                // Availability is checked only for automatic routing, so a manually chosen
                // provider is still used while unavailable or rate limited; the enabled, image and
                // context checks apply in both modes.
                request.manualProfileId == null && candidate.availability == ProviderAvailability.UNAVAILABLE -> "服务商当前不可用"
                request.manualProfileId == null && candidate.availability == ProviderAvailability.RATE_LIMITED -> "服务商当前受限"
                request.requiresImages && !candidate.supportsImages -> "不支持图片输入"
                // A null context window means unknown capacity and never causes rejection.
                candidate.contextWindowTokens != null && request.estimatedContextTokens > candidate.contextWindowTokens -> "上下文需求超过登记容量"
                else -> null
            }
            if (reason != null) rejected[candidate.id] = reason
            reason == null
        }

        // singleOrNull gives null when the id matches no eligible candidate or more than one.
        val manual = request.manualProfileId?.let { id -> eligible.singleOrNull { it.id == id } }
        // Equal scores go to the lexically greatest id, then modelId, so the pick does not depend
        // on list order.
        val selected = when {
            request.manualProfileId != null -> manual
            else -> eligible.maxWithOrNull(
                compareBy<ModelCandidate> { score(it, task, request) }
                    .thenBy { it.id }
                    .thenBy { it.modelId },
            )
        } ?: request.manualProfileId?.let { id ->
            if (!rejected.containsKey(id)) {
                // An earlier, more specific filter reason for the manual id is kept rather than
                // replaced.
                rejected[id] = "手动指定的模型不存在或未启用；不会自动切换"
            }
            null
        }

        if (selected == null) return ModelSelection.Unavailable(task, rejected)
        val explanation = if (request.manualProfileId != null) {
            "按会话手动指定 · ${selected.providerName} / ${selected.modelId}"
        } else {
            buildString {
                append("自动选择：适配${taskLabel(task)}")
                if (selected.contextWindowTokens != null) append("；预计上下文 ${selected.contextWindowTokens} tokens") else append("；上下文容量未知")
                append("；能力来源 ${evidenceLabel(selected.capabilityEvidence)}")
                append("；服务商 ${selected.providerName}")
                val rejectedSummary = rejected.mapNotNull { (id, reason) ->
                    candidates.firstOrNull { it.id == id }?.let { "${it.providerName}/${it.modelId}：$reason" }
                }
                if (rejectedSummary.isNotEmpty()) append("；淘汰候选：${rejectedSummary.joinToString("；")}")
            }
        }
        return ModelSelection.Selected(selected, task, explanation, rejected)
    }

    /**
     * For a CODING task, a candidate listing CODING with preference 5, READY availability, a
     * 32768-token window and VERIFIED evidence scores 100 + 5 + 10 + 8 = 123.
     */
    internal fun score(
        candidate: ModelCandidate,
        task: ModelTask,
        request: ModelRoutingRequest,
    ): Int {
        var value = when {
            task in candidate.tasks -> 100
            candidate.tasks.isEmpty() || ModelTask.GENERAL in candidate.tasks -> 10
            else -> 0
        }
        value += candidate.preference.coerceIn(-20, 20)
        if (candidate.id == request.preferredProfileId || candidate.profileId == request.preferredProfileId) value += 25
        if (candidate.availability == ProviderAvailability.READY) value += 10
        // Integer division gives one point per full 4096 tokens, capped at 20: 4095 yields 0 and
        // 128000 yields 20.
        value += when {
            candidate.contextWindowTokens == null -> 0
            else -> (candidate.contextWindowTokens / 4096).coerceAtMost(20)
        }
        // Applies only when the task match earned 100, so an unproven task claim nets 80.
        if (candidate.capabilityEvidence == CapabilityEvidence.UNKNOWN && task in candidate.tasks) value -= 20
        return value
    }

    private fun taskLabel(task: ModelTask): String = when (task) {
        ModelTask.GENERAL -> "普通对话"
        ModelTask.CODING -> "编程"
        ModelTask.REASONING -> "逻辑推理"
        ModelTask.LONG_CONTEXT -> "长文本"
        ModelTask.ANALYSIS -> "复杂分析"
    }

    private fun evidenceLabel(evidence: CapabilityEvidence): String = when (evidence) {
        CapabilityEvidence.VERIFIED -> "已验证"
        CapabilityEvidence.PROVIDER_DECLARED -> "服务商声明"
        CapabilityEvidence.UNKNOWN -> "未知"
    }
}
