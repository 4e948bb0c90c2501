/*
 * Checks two usage paths. ClearUsageCoroutine empties both the Compose-held snapshot and the file
 * behind FileUsageRepository, then writes a confirmation message into the second state holder.
 * estimateUsageCost picks base or long-context prices from a record's prompt size. The first test
 * works in a temporary directory and deletes it at the end.
 */
package com.lanlevio.futureai.data.usage

import androidx.compose.runtime.mutableStateOf
import com.lanlevio.futureai.ClearUsageCoroutine
import com.lanlevio.futureai.domain.usage.ModelUsagePrice
import com.lanlevio.futureai.domain.usage.UsageRecord
import com.lanlevio.futureai.feature.settings.estimateUsageCost
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ClearUsageTest {
    @Test
    fun clearingUsageEmptiesTheSnapshot() = runBlocking<Unit> {
        val dir = Files.createTempDirectory("usage").toFile()
        val repository = FileUsageRepository(File(dir, "usage.json"))
        // One successful record with token counts and one failed record carrying an error type, so
        // the snapshot starts with two records of different shapes.
        repository.append(UsageRecord("p", "Loopback", "echo-1", 120, promptTokens = 10, completionTokens = 4))
        repository.append(UsageRecord("p", "Loopback", "echo-1", 90, errorType = "Network"))
        val usage = mutableStateOf(repository.load())
        val message = mutableStateOf("")
        assertEquals(2, usage.value.records.size)

        // run empties the state snapshot, the stored file and sets the message, as the three
        // checks below confirm.
        ClearUsageCoroutine(repository, usage, message).run()

        assertTrue(usage.value.records.isEmpty())
        assertTrue(repository.load().records.isEmpty())
        assertEquals("用量统计已清除", message.value)
        dir.deleteRecursively()
    }

    @Test
    fun costUsesLongContextPricesAboveTheThreshold() {
        // Worked numbers: 1,000 prompt tokens equals the threshold and is billed at base rates,
        // 1,000×2/1e6 + 100×10/1e6 = 0.003; 2,000 tokens is above it, so 2,000×4/1e6 + 100×20/1e6
        // = 0.010.
        val price = ModelUsagePrice(2.0, 10.0, longContextThresholdTokens = 1_000, longContextInputUsdPerMillion = 4.0, longContextOutputUsdPerMillion = 20.0)
        val short = UsageRecord("p", "x", "m", 1, promptTokens = 1_000, completionTokens = 100)
        val long = short.copy(promptTokens = 2_000)
        assertEquals(0.003, estimateUsageCost(short, price)!!, 1e-9)
        assertEquals(0.010, estimateUsageCost(long, price)!!, 1e-9)
    }
}
