/*
 * Runs one arena round. Each chosen profile answers the same prompt, the arithmetic in the prompt
 * is recomputed to check the answers, and the first model that answered cross-reviews all of them.
 * run drives the steps in a fixed order: entries, verify, review, conclude. It then saves the
 * session and records one reputation entry per answer, so verify and review both work on finished
 * entries. answerFor turns every failure except cancellation into an error entry. conclude picks
 * the fastest verified answer and grades confidence from the verification and review results.
 */
package com.lanlevio.futureai.data.arena

import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.core.common.JsonMini
import com.lanlevio.futureai.core.common.toAppError
import com.lanlevio.futureai.data.ai.AiProviderRegistry
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.ai.ModelTask
import com.lanlevio.futureai.domain.arena.ArenaConclusion
import com.lanlevio.futureai.domain.arena.ArenaConfidence
import com.lanlevio.futureai.domain.arena.ArenaEntry
import com.lanlevio.futureai.domain.arena.ArenaReview
import com.lanlevio.futureai.domain.arena.ArenaSession
import com.lanlevio.futureai.domain.arena.ArenaVerification
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.domain.reputation.ReputationStore
import com.lanlevio.futureai.domain.task.SafeCalculator
import com.lanlevio.futureai.domain.usage.ModelUsagePricing
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlin.math.max

/**
 * 模型对决：同一问题并发交给所选模型独立回答（[runEntries]），由一个已回答的模型交叉评审全部回答，
 * 对题目中的算式用 [SafeCalculator] 客观复算，得出推荐，保存这一轮并把每个回答记入声誉。
 */
class ArenaRunner(
    private val settingsManager: AiSettingsManager,
    private val providerRegistry: AiProviderRegistry,
    private val repository: FileArenaRepository,
    private val reputationStore: ReputationStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * The clock is read before any answer is requested, so createdAtMs marks the start of the
     * round, not the save.
     */
    suspend fun run(prompt: String, profileIds: List<String>, category: ModelTask): ArenaSession {
        val sessionId = UUID.randomUUID().toString()
        val createdAtMs = clock()
        val entries = runEntries(profileIds, sessionId, prompt)
        val verification = verify(prompt, entries)
        // review looks up profileIds by entry index, so it relies on entries being in the same
        // order as profileIds.
        val review = review(profileIds, prompt, entries)
        val session = ArenaSession(
            id = sessionId,
            prompt = prompt,
            category = category,
            createdAtMs = createdAtMs,
            entries = entries,
            review = review,
            verification = verification,
            conclusion = conclude(entries, review, verification),
        )
        // The session is saved before any reputation is recorded.
        repository.save(session)
        entries.forEach { entry ->
            val verified = verification?.perEntry?.get(entry.modelKey)
            // An entry without an answer fails with "request_failed", and a checked answer that
            // missed fails with "verification_failed". An answer with no verification counts as a
            // success.
            reputationStore.record(
                modelKey = entry.modelKey,
                category = category,
                success = entry.answer != null && verified != false,
                failureType = when {
                    entry.answer == null -> "request_failed"
                    verified == false -> "verification_failed"
                    else -> null
                },
                latencyMs = entry.latencyMs,
                costUsd = entry.costUsd,
                reason = "Arena 对决：${prompt.take(40)}",
                source = "ARENA",
            )
        }
        return session
    }

    /**
     * Asks one profile for its answer. Never throws except on cancellation: a missing profile or a
     * failed request becomes an entry with [ArenaEntry.error], so one failure does not cancel the
     * other answers running beside it.
     */
    internal suspend fun answerFor(sessionId: String, profileId: String, prompt: String): ArenaEntry {
        // A missing profile gives an entry keyed by the profile id, while other entries are keyed
        // by profile.model, so modelKey can hold either.
        val profile = settingsManager.loadProfile(profileId)
            ?: return ArenaEntry(profileId, null, "模型配置不存在（$sessionId）", 0L, null, null, null)
        val provider = providerRegistry.create(profile.providerProtocol) {
            settingsManager.configFor(profile.id, profile.model)
        }
        var usage: AiTokenUsage? = null
        // Latency covers the whole streamed request, failures included.
        val startedAtMs = clock()
        val result = try {
            // onDelta discards the pieces because only the final text is kept; onUsage keeps the
            // last usage reported.
            provider.streamWithUsage(
                messages = listOf(ChatMessage(role = MessageRole.USER, content = prompt)),
                onDelta = {},
                onUsage = { usage = it },
            )
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the round stops the request instead of recording an
            // error entry.
            throw e
        } catch (e: Exception) {
            AppResult.failure(e.toAppError())
        }
        val latencyMs = clock() - startedAtMs
        // Snapshot of the usage that the callback stored.
        val tokens = usage
        // Base rates of the profile's own prices or its preset's table; long-context tiers are not applied.
        val price = ModelUsagePricing.resolve(profile, profile.model)
        // At 3 and 15 USD per million, 1,000 prompt and 500 completion tokens cost (3,000 + 7,500)
        // / 1,000,000 = 0.0105 USD. A missing price or missing usage leaves the cost null.
        val costUsd = tokens?.let { u ->
            val input = price?.inputUsdPerMillion
            val output = price?.outputUsdPerMillion
            if (input == null || output == null) null
            else (u.promptTokens * input + u.completionTokens * output) / 1_000_000.0
        }
        // A failed request keeps its latency but drops tokens and cost.
        return when (result) {
            is AppResult.Success -> ArenaEntry(
                profile.model, result.data, null, latencyMs, tokens?.promptTokens, tokens?.completionTokens, costUsd,
            )
            is AppResult.Failure -> ArenaEntry(
                profile.model, null, result.error.message ?: result.error.toString(), latencyMs, null, null, null,
            )
        }
    }

    /**
     * The first profile that answered reviews every answer. It is asked for a JSON object
     * {"agreements":[…],"conflicts":[…],"notes":"…"}; a reply that is no such object is kept as
     * notes. Null when fewer than two models answered or the review request failed.
     */
    private suspend fun review(profileIds: List<String>, prompt: String, entries: List<ArenaEntry>): ArenaReview? {
        // Indices rather than entries are kept so that the reviewer's profile id can be looked up
        // in profileIds.
        val answered = entries.indices.filter { entries[it].answer != null }
        if (answered.size < 2) return null
        val reviewerIndex = answered.first()
        // If the reviewer profile no longer loads, the review is skipped.
        val profile = settingsManager.loadProfile(profileIds[reviewerIndex]) ?: return null
        val provider = providerRegistry.create(profile.providerProtocol) {
            settingsManager.configFor(profile.id, profile.model)
        }
        // Only answered entries go into the request, numbered from 1 in round order.
        val request = reviewRequest(prompt, answered.map { entries[it] })
        val reply = try {
            provider.complete(listOf(ChatMessage(role = MessageRole.USER, content = request)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return null
        }
        if (reply !is AppResult.Success) return null
        val reviewer = entries[reviewerIndex].modelKey
        // The object is cut from the first "{" to the last "}", so prose or a code fence around it
        // is tolerated. For example, "Here: {…} Done." parses the braced part.
        val json = reply.data.let { text ->
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            // With no braces, or with a cut that is not an object, the fallback keeps the first
            // 600 characters of the trimmed reply as notes, with empty lists.
            if (start < 0 || end <= start) null
            else runCatching { JsonMini.parse(text.substring(start, end + 1)).asObject() }.getOrNull()
        } ?: return ArenaReview(reviewer, emptyList(), emptyList(), reply.data.trim().take(600))
        // Non-string items are dropped, and missing arrays become empty lists.
        return ArenaReview(
            reviewerModelKey = reviewer,
            agreements = json["agreements"]?.asArray()?.items.orEmpty().mapNotNull { it.asString() },
            conflicts = json["conflicts"]?.asArray()?.items.orEmpty().mapNotNull { it.asString() },
            notes = json["notes"]?.asString().orEmpty(),
        )
    }

    /**
     * Recomputes the arithmetic in the prompt (the longest run of numbers and operators) and checks
     * each answer for that number. Null when the prompt holds no expression that evaluates.
     */
    private fun verify(prompt: String, entries: List<ArenaEntry>): ArenaVerification? {
        // EXPRESSION also matches bare whitespace and lone numbers, so only runs with an operator
        // between two digits survive, and the longest one wins. For "Is 12 * (3 + 4) right? Also
        // 5", "12 * (3 + 4)" is kept and "5" is filtered out.
        val expression = EXPRESSION.findAll(prompt).map { it.value.trim() }
            .filter { OPERATOR_BETWEEN_NUMBERS.containsMatchIn(it) }
            .maxByOrNull { it.length } ?: return null
        // An evaluation error means no verification, not a failed one.
        val expected = runCatching { SafeCalculator.evaluate(expression) }.getOrNull() ?: return null
        val perEntry = entries.filter { it.answer != null }.associate { entry ->
            val numbers = NUMBER.findAll(entry.answer!!.replace(",", "")).mapNotNull { it.value.toDoubleOrNull() }
            // The tolerance is relative above 1: expected 84 accepts 84 ± 0.000084, and expected
            // 0.5 accepts ± 0.000001.
            entry.modelKey to numbers.any { abs(it - expected) <= 1e-6 * max(1.0, abs(expected)) }
        }
        // passed requires every answered entry to hit, and a round with no answers never passes.
        val hits = perEntry.count { it.value }
        return ArenaVerification(
            method = "calculator",
            detail = "$expression = ${formatNumber(expected)} · $hits/${perEntry.size}",
            passed = perEntry.isNotEmpty() && hits == perEntry.size,
            perEntry = perEntry,
        )
    }

    /**
     * Recommends the fastest answer among the verified ones (all answers when nothing was verified).
     * Confidence is HIGH for a verified pick with no review conflicts, MEDIUM for a verified pick or
     * an unverifiable round the review found free of conflicts, LOW otherwise.
     */
    private fun conclude(entries: List<ArenaEntry>, review: ArenaReview?, verification: ArenaVerification?): ArenaConclusion {
        val answered = entries.filter { it.answer != null }
        if (answered.isEmpty()) return ArenaConclusion(null, ArenaConfidence.LOW, "没有模型给出回答")
        val verified = answered.filter { verification?.perEntry?.get(it.modelKey) == true }
        // Ties on latency go to the lower cost, with an unknown cost treated as 0.
        val pick = (verified.ifEmpty { answered }).minWith(compareBy<ArenaEntry> { it.latencyMs }.thenBy { it.costUsd ?: 0.0 })
        // A missing review counts the same as one with conflicts.
        val noConflicts = review != null && review.conflicts.isEmpty()
        val confidence = when {
            verified.isNotEmpty() && noConflicts -> ArenaConfidence.HIGH
            // A round that could be verified but had no hits stays LOW whatever the review says.
            verified.isNotEmpty() || (verification == null && noConflicts) -> ArenaConfidence.MEDIUM
            else -> ArenaConfidence.LOW
        }
        // With 2 of 3 answers verified, a review of 3 agreements and 0 conflicts, and a pick at
        // 850 ms, the basis states 2/3, then 3 and 0, then 850 ms.
        val basis = buildString {
            append(
                when {
                    verified.isNotEmpty() -> "客观验证通过 ${verified.size}/${answered.size}"
                    verification != null -> "没有回答通过客观验证"
                    else -> "无可客观验证的算式"
                }
            )
            if (review != null) append("；评审一致 ${review.agreements.size} 项、分歧 ${review.conflicts.size} 项")
            append("；其中响应最快（${pick.latencyMs} ms）")
        }
        return ArenaConclusion(pick.modelKey, confidence, basis)
    }

    /**
     * Whole values below 1e15 print without ".0": 84.0 gives "84", and 0.5 stays "0.5".
     */
    private fun formatNumber(value: Double): String =
        if (value == Math.rint(value) && abs(value) < 1e15) value.toLong().toString() else value.toString()

    internal companion object {
        /** First line of every cross-review request; the stand-in model server keys on it. */
        const val REVIEW_HEADER = "[Arena cross-review]"

        // Digits, operators, parentheses, dots and whitespace; any letter splits a run.
        private val EXPRESSION = Regex("""[-+*/×÷%^().\d\s]+""")
        // Needs a digit, an operator, an optional minus or opening parenthesis, then a digit, as
        // in "3 + 4" or "2*(5".
        private val OPERATOR_BETWEEN_NUMBERS = Regex("""\d\s*[-+*/×÷%^]\s*[-(]?\s*\d""")
        // Signed integers or decimals, with no exponent notation.
        private val NUMBER = Regex("""-?\d+(?:\.\d+)?""")

        /**
         * The review request: the header, the instruction, the question, then each answer under a
         * line "### Answer N · modelKey".
         */
        fun reviewRequest(prompt: String, answers: List<ArenaEntry>): String = buildString {
            append(REVIEW_HEADER).append('\n')
            append("Compare the answers below to the same question. Reply with one JSON object only: ")
            append("""{"agreements":["points all answers share"],"conflicts":["points where answers differ"],"notes":"short overall remark"}""")
            append("\n\n### Question\n").append(prompt).append('\n')
            // Numbering starts at 1 and follows the order of the list passed in.
            answers.forEachIndexed { index, entry ->
                append("\n### Answer ${index + 1} · ${entry.modelKey}\n").append(entry.answer).append('\n')
            }
        }
    }
}
