/*
 * Part of the model server stand-in (ModelServerStandIn): the answer to the arena's cross-review
 * request (ArenaRunner.reviewRequest), which asks for one JSON object
 * {"agreements":[…],"conflicts":[…],"notes":"…"}. A real model would judge the answers; this
 * stand-in computes the object from the request text: answers that read the same (case, spacing
 * and end punctuation ignored) agree, answers that differ are listed as conflicts.
 */
package com.lanlevio.futureai.stubs

import com.lanlevio.futureai.core.common.JsonMini

/** The review JSON for a cross-review request, or null when [request] is none. */
internal fun arenaReviewReply(request: String): String? {
    if (!request.trimStart().startsWith("[Arena cross-review]")) return null
    val question = request.substringAfter("### Question\n", "").substringBefore("\n### Answer").trim()
    // Each answer: "### Answer N · modelKey" then its text up to the next answer heading.
    val answers = Regex("""### Answer \d+ · (.+)\n([\s\S]*?)(?=\n### Answer \d+ · |\z)""").findAll(request)
        .map { it.groupValues[1].trim() to it.groupValues[2].trim() }.toList()
    val groups = answers.groupBy { (_, text) -> text.lowercase().replace(Regex("""\s+"""), " ").trimEnd('.', '。', '!', '！', ' ') }
    fun snippet(text: String) = if (text.length > 60) text.take(60) + "…" else text
    val agreements = groups.values.filter { it.size > 1 }.map { same ->
        "${same.joinToString(", ") { it.first }}: ${snippet(same.first().second)}"
    }
    val conflicts = if (groups.size > 1) groups.values.map { same ->
        "${same.joinToString(", ") { it.first }}: ${snippet(same.first().second)}"
    } else emptyList()
    val notes = "Compared ${answers.size} answers to \"${snippet(question)}\": ${groups.size} distinct."
    return """{"agreements":${agreements.joinToString(",", "[", "]") { JsonMini.quote(it) }},""" +
        """"conflicts":${conflicts.joinToString(",", "[", "]") { JsonMini.quote(it) }},"notes":${JsonMini.quote(notes)}}"""
}
