/*
 * Wraps TaskCodec.evidence as a function value that turns an EvidenceReference into its string
 * form.
 */
package com.lanlevio.futureai.data.task

import com.lanlevio.futureai.domain.task.EvidenceReference

private class TaskCodecEvidenceFunction(
    private val codec: TaskCodec,
) : (EvidenceReference) -> String {
    override fun invoke(evidenceReference: EvidenceReference) = codec.evidence(evidenceReference)
}
