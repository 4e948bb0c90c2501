package com.lanlevio.futureai

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanlevio.futureai.data.settings.AiSettingsManager
import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.ai.SettingsSaveResult
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.feature.chat.ChatViewModel

/** Longest long-term memory that is kept (AppPreferences.normalized). */
private const val MAX_MEMORY = 5000

/** Longest profile instruction (the provider settings page cuts there too). */
private const val MAX_PROFILE_INSTRUCTION = 8000

/**
 * The text-to-speech engine of the chat page, shut down when the page leaves. The key of the
 * message being read is cleared when its utterance ends or fails.
 */
@Composable
internal fun rememberChatTextToSpeech(activity: MainActivity, speakingMessageKey: MutableState<String>): TextToSpeech {
    val textToSpeech = remember { TextToSpeech(activity) { } }
    DisposableEffect(textToSpeech) {
        val main = Handler(Looper.getMainLooper())
        textToSpeech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit

            override fun onDone(utteranceId: String?) = finished(utteranceId)

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = finished(utteranceId)

            private fun finished(utteranceId: String?) {
                main.post { if (speakingMessageKey.value == utteranceId) updateSpeakingKey(speakingMessageKey, "") }
            }
        })
        onDispose {
            textToSpeech.stop()
            textToSpeech.shutdown()
        }
    }
    return textToSpeech
}

/** Reads a message aloud, or stops it when that message is the one being read. */
internal fun speakChatMessage(
    textToSpeech: TextToSpeech,
    speakingMessageKey: MutableState<String>,
    viewModel: ChatViewModel,
    key: String,
    text: String,
) {
    if (speakingMessageKey.value == key) {
        textToSpeech.stop()
        updateSpeakingKey(speakingMessageKey, "")
        return
    }
    val result = textToSpeech.speak(text.take(TextToSpeech.getMaxSpeechInputLength()), TextToSpeech.QUEUE_FLUSH, null, key)
    if (result == TextToSpeech.SUCCESS) {
        updateSpeakingKey(speakingMessageKey, key)
    } else {
        showNoticeMessage(viewModel, "朗读失败：设备的语音引擎不可用")
    }
}

/** Hands a message's text to another app through the system share sheet. */
internal fun shareChatText(activity: MainActivity, viewModel: ChatViewModel, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    try {
        activity.startActivity(Intent.createChooser(send, "分享消息"))
    } catch (e: ActivityNotFoundException) {
        showNoticeMessage(viewModel, "没有可以分享到的应用")
    }
}

/**
 * Appends a message to the long-term memory (AppPreferences.longTermMemory, at most 5000
 * characters), which every later request carries.
 */
internal fun rememberChatMessage(
    activity: MainActivity,
    appPreferences: MutableState<AppPreferences>,
    viewModel: ChatViewModel,
    text: String,
) {
    val current = appPreferences.value
    val entry = text.trim()
    when {
        entry.isEmpty() -> return
        entry in current.longTermMemory -> showNoticeMessage(viewModel, "这条内容已在长期记忆中")
        else -> {
            val memory = listOf(current.longTermMemory.trim(), entry).filter { it.isNotEmpty() }.joinToString("\n")
            if (memory.length > MAX_MEMORY) {
                showNoticeMessage(viewModel, "长期记忆最多 $MAX_MEMORY 字，请先在设置中整理后再加入")
                return
            }
            val changed = current.copy(longTermMemory = memory)
            if (activity.appPreferencesManager.save(changed)) {
                appPreferences.value = changed.normalized()
                showNoticeMessage(viewModel, "已加入长期记忆")
            } else {
                showNoticeMessage(viewModel, "长期记忆保存失败：无法写入加密存储")
            }
        }
    }
}

/**
 * "全局" of the instruction template library: the instruction becomes the system instruction of
 * the active provider profile, which every chat using it sends.
 */
internal fun applyGlobalInstruction(
    settingsManager: AiSettingsManager,
    viewModel: ChatViewModel,
    profiles: MutableState<List<AiSettings>>,
    settings: MutableState<AiSettings>,
    instruction: String,
) {
    if (settingsManager.profiles().isEmpty()) {
        showNoticeMessage(viewModel, "尚未配置 AI 服务，无法设置全局指令")
        return
    }
    val active = settingsManager.load()
    when (val result = settingsManager.save(active.copy(systemInstruction = instruction.take(MAX_PROFILE_INSTRUCTION)))) {
        SettingsSaveResult.Saved -> {
            profiles.value = settingsManager.profiles()
            settings.value = settingsManager.load()
            showNoticeMessage(viewModel, "已设为服务商“${active.name}”的全局指令")
        }
        is SettingsSaveResult.Invalid -> showNoticeMessage(viewModel, result.message)
        SettingsSaveResult.StorageError -> showNoticeMessage(viewModel, "保存失败：无法写入加密存储")
    }
}
