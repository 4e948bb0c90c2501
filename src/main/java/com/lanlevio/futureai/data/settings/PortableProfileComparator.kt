/*
 * Orders ModelTask values by name in ascending natural order through compareValues.
 */
package com.lanlevio.futureai.data.settings

import com.lanlevio.futureai.domain.ai.ModelTask

private class PortableProfileComparator : Comparator<ModelTask> {
    override fun compare(a: ModelTask, b: ModelTask) = compareValues(a.name, b.name)
}
