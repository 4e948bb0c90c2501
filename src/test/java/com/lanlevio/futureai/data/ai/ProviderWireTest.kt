/*
 * Runs every ProviderProtocol through AiProviderRegistry against one ModelServerStandIn shared by
 * the whole class, which answers by echoing the last user message. Each test loops over
 * ProviderProtocol.entries and builds a fresh provider per case through provider(), so only the
 * key and model vary. For each protocol it checks whole and streamed replies, the phase and usage
 * callbacks, how a bad key or unknown model maps to an error, model listing and the connection
 * test.
 */
package com.lanlevio.futureai.data.ai

import com.lanlevio.futureai.core.common.AppError
import com.lanlevio.futureai.core.common.AppResult
import com.lanlevio.futureai.domain.ai.AiChatConfig
import com.lanlevio.futureai.domain.ai.AiProvider
import com.lanlevio.futureai.domain.ai.AiRequestPhase
import com.lanlevio.futureai.domain.ai.AiTokenUsage
import com.lanlevio.futureai.domain.ai.ProviderProtocol
import com.lanlevio.futureai.domain.model.ChatMessage
import com.lanlevio.futureai.domain.model.MessageRole
import com.lanlevio.futureai.stubs.ModelServerStandIn
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/** The four providers against the loopback model server stand-in. */
class ProviderWireTest {
    companion object {
        private const val KEY = "test-key"
        /**
         * Started once in startServer and closed in stopServer, so every test talks to the same
         * server and its baseUrl.
         */
        private lateinit var server: ModelServerStandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            // The key the server accepts and the two models it lists, in this order.
            server = ModelServerStandIn(0, KEY, listOf("zeta-chat", "alpha-chat")).start()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    private val registry = AiProviderRegistry()
    /**
     * A system prompt, one earlier exchange and a final user turn with a quote and a newline, so
     * each protocol must carry history and escape the text it sends.
     */
    private val messages = listOf(
        ChatMessage(MessageRole.SYSTEM, "Be brief."),
        ChatMessage(MessageRole.USER, "first question"),
        ChatMessage(MessageRole.ASSISTANT, "first answer"),
        ChatMessage(MessageRole.USER, "Hello \"stand-in\", tell me\nsomething"),
    )

    private fun provider(protocol: ProviderProtocol, key: String = KEY, model: String = "zeta-chat"): AiProvider =
        registry.create(protocol) { AiChatConfig(server.baseUrl, model, key, temperature = 0.3, maxOutputTokens = 64) }

    /**
     * Unwraps a Success or fails the test with the error, so a provider failure shows up as an
     * assertion message.
     */
    private fun <T> AppResult<T>.value(): T = when (this) {
        is AppResult.Success -> data
        is AppResult.Failure -> throw AssertionError("failed: $error")
    }

    @Test
    fun everyProtocolCompletesWholeAndStreamedReplies() = runBlocking {
        val expected = "Hello \"stand-in\", tell me\nsomething"
        for (protocol in ProviderProtocol.entries) {
            val provider = provider(protocol)
            assertEquals("$protocol whole", expected, provider.complete(messages).value())

            val deltas = mutableListOf<String>()
            val phases = mutableListOf<AiRequestPhase>()
            val usage = mutableListOf<AiTokenUsage>()
            // The three callbacks gather phases, text deltas and usage reports; the joined deltas
            // must equal the returned text, and more than one delta proves the reply really
            // streamed.
            val streamed = provider.streamWithUsage(messages, { phases += it }, { deltas += it }, { usage += it }).value()
            assertEquals("$protocol streamed", expected, streamed)
            assertEquals(expected, deltas.joinToString(""))
            assertTrue("$protocol streamed in pieces", deltas.size > 1)
            assertTrue("$protocol phase", AiRequestPhase.RECEIVING_REPLY in phases)
            // OpenAI-compatible streams report usage only from api.openai.com (stream_options).
            if (protocol != ProviderProtocol.OPENAI_COMPATIBLE) {
                // The expected count is the reply length divided by four, rounded up: the
                // 35-character reply gives (35 + 3) / 4 = 9.
                assertEquals("$protocol usage", (expected.length + 3) / 4, usage.single().completionTokens)
                assertTrue(usage.single().promptTokens > 0)
            }
        }
    }

    @Test
    fun wrongKeyIsAuthAndUnknownModelIsUnavailable() = runBlocking {
        for (protocol in ProviderProtocol.entries) {
            val result = provider(protocol, key = "wrong-key").complete(messages)
            val error = (result as? AppResult.Failure)?.error ?: throw AssertionError("$protocol accepted a wrong key")
            assertTrue("$protocol: $error", error is AppError.Auth)
            // The error message must not echo the key that was sent.
            assertTrue("$protocol leaks the key", !error.message.orEmpty().contains("wrong-key"))

            val unknown = provider(protocol, model = "no-such-model").complete(messages)
            assertTrue("$protocol: $unknown", (unknown as? AppResult.Failure)?.error is AppError.ModelUnavailable)
        }
    }

    @Test
    fun modelListsAndConnectionTests() = runBlocking {
        for (protocol in ProviderProtocol.entries) {
            val provider = provider(protocol)
            val expected = if (protocol == ProviderProtocol.OPENAI_COMPATIBLE) {
                listOf("alpha-chat", "zeta-chat") // the OpenAI path sorts
            } else {
                listOf("zeta-chat", "alpha-chat")
            }
            assertEquals("$protocol models", expected, provider.listModels().value())
            provider.testConnection().value()
            // A wrong key must also fail the connection test with AppError.Auth, not only
            // completion.
            val auth = provider(protocol, key = "wrong-key").testConnection()
            assertTrue("$protocol test: $auth", (auth as? AppResult.Failure)?.error is AppError.Auth)
        }
        // Gemini lists its catalog before a first model is chosen.
        for (protocol in listOf(ProviderProtocol.GEMINI_INTERACTIONS, ProviderProtocol.GEMINI_GENERATE_CONTENT)) {
            assertEquals("$protocol without a model", listOf("zeta-chat", "alpha-chat"), provider(protocol, model = "").listModels().value())
        }
    }
}
