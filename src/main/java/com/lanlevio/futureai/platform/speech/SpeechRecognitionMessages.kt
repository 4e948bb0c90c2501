/*
 * Turns a recognition error code into a user message; any other code, or null, gets the generic
 * retry text.
 */
package com.lanlevio.futureai.platform.speech

object SpeechRecognitionMessages {
    const val ERROR_INSUFFICIENT_PERMISSIONS = 9

    fun failure(errorCode: Int?): String =
        when (errorCode) {
            ERROR_INSUFFICIENT_PERMISSIONS ->
                "语音识别权限被拒绝，请在系统语音服务中允许麦克风访问"
            else ->
                "没有识别到语音或设备不支持语音识别，请重试或直接输入文字"
        }
}
