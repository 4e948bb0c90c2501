/*
 * Holds prebuilt composable lambdas for the task feature's titles, messages and buttons. Each
 * lambda draws one Text whose string comes from appText, given a zh variant as escaped text and an
 * en variant. Each value is created once, when the object is first used, and the same instance is
 * returned on every later access. Values whose block takes a RowScope fit slots whose content runs
 * in a RowScope, as Material3 button content does. The rest take no receiver and fit plain
 * composable slots. The file-level suppression silences unused-declaration warnings for every
 * member.
 */
@file:Suppress("unused")

package com.lanlevio.futureai.feature.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.lanlevio.futureai.ui.theme.appText

/**
 * All fourteen properties are initialized together the first time any member of the object is
 * accessed. None of the blocks captures outside variables, so one shared instance of each can be
 * handed to any caller.
 */
internal object ComposableSingletons {
    /**
     * Every key in this object is distinct, and a new entry needs a distinct key too, because the
     * key identifies the lambda's group to the Compose runtime. tracked = false builds the
     * instance without the runtime tracking it for recomposition of the lambda itself.
     */
    internal val approveToolCallTitleText = composableLambdaInstance(
        // appText("确认工具调用", "Approve tool call")
        key = 1010444626,
        tracked = false,
        block = @Composable {
            // The block declares no receiver, so this value fits a slot typed as a plain
            // composable function, not a RowScope one.
            Text(
                text = appText(
                    zh = "\u786e\u8ba4\u5de5\u5177\u8c03\u7528",
                    en = "Approve tool call"
                )
            )
        }
    )

    /**
     * The RowScope parameter is unused and is declared only so the lambda's type matches a
     * RowScope content slot. The other button texts follow the same pattern.
     */
    internal val approveOnceButtonText = composableLambdaInstance(
        // appText("批准这一次", "Approve once")
        key = -2038721854,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u6279\u51c6\u8fd9\u4e00\u6b21", en = "Approve once")) }
    )

    internal val notNowButtonText = composableLambdaInstance(
        // appText("暂不批准", "Not now")
        key = -951762304,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u6682\u4e0d\u6279\u51c6", en = "Not now")) }
    )

    internal val cancelTaskButtonText = composableLambdaInstance(
        // appText("确认取消", "Cancel task")
        key = -1486329900,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u786e\u8ba4\u53d6\u6d88", en = "Cancel task")) }
    )

    /**
     * Like approveToolCallTitleText, this has no receiver, so it goes into a plain composable slot
     * rather than a button's RowScope content.
     */
    internal val cancelTaskQuestion = composableLambdaInstance(
        // appText("取消这个任务？", "Cancel this task?")
        key = -1747372444,
        tracked = false,
        block = @Composable { Text(text = appText(zh = "\u53d6\u6d88\u8fd9\u4e2a\u4efb\u52a1\uff1f", en = "Cancel this task?")) }
    )

    internal val keepTaskButtonText = composableLambdaInstance(
        // appText("继续任务", "Keep task")
        key = 137889938,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u7ee7\u7eed\u4efb\u52a1", en = "Keep task")) }
    )

    /**
     * The long zh and en strings go to appText whole. Nothing here truncates or wraps them, so
     * line breaking is left to Text's defaults.
     */
    internal val cancelTaskMessage = composableLambdaInstance(
        // appText("当前步骤会收到取消信号；若工具副作用结果无法确认，任务会暂停为“不确定”，不会报告成功。", "The current step will receive a cancellation signal. If a tool's side effect cannot be confirmed, the task pauses as inconclusive and will not be reported as successful.")
        key = 1212221123,
        tracked = false,
        block = @Composable {
            Text(
                text = appText(
                    zh = "\u5f53\u524d\u6b65\u9aa4\u4f1a\u6536\u5230\u53d6\u6d88\u4fe1\u53f7\uff1b\u82e5\u5de5\u5177\u526f\u4f5c\u7528\u7ed3\u679c\u65e0\u6cd5\u786e\u8ba4\uff0c\u4efb\u52a1\u4f1a\u6682\u505c\u4e3a\u201c\u4e0d\u786e\u5b9a\u201d\uff0c\u4e0d\u4f1a\u62a5\u544a\u6210\u529f\u3002",
                    en = "The current step will receive a cancellation signal. If a tool's side effect cannot be confirmed, the task pauses as inconclusive and will not be reported as successful."
                )
            )
        }
    )

    internal val reviewStepButtonText = composableLambdaInstance(
        // appText("检查并确认此步骤", "Review and approve step")
        key = 1442458529,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = appText(
                    zh = "\u68c0\u67e5\u5e76\u786e\u8ba4\u6b64\u6b65\u9aa4",
                    en = "Review and approve step"
                )
            )
        }
    )

    internal val retryManuallyText = composableLambdaInstance(
        // appText("安全条件允许时手动重试", "Retry manually when safety checks allow")
        key = -546517032,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = appText(
                    zh = "\u5b89\u5168\u6761\u4ef6\u5141\u8bb8\u65f6\u624b\u52a8\u91cd\u8bd5",
                    en = "Retry manually when safety checks allow"
                )
            )
        }
    )

    internal val pauseButtonText = composableLambdaInstance(
        // appText("暂停", "Pause")
        key = -1037981077,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u6682\u505c", en = "Pause")) }
    )

    internal val cancelButtonText = composableLambdaInstance(
        // appText("取消", "Cancel")
        key = -1070435394,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u53d6\u6d88", en = "Cancel")) }
    )

    internal val startButtonText = composableLambdaInstance(
        // appText("开始执行", "Start")
        key = -1521930572,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = appText(
                    zh = "\u5f00\u59cb\u6267\u884c",
                    en = "Start"
                )
            )
        }
    )

    internal val resumeButtonText = composableLambdaInstance(
        // appText("继续", "Resume")
        key = -1548993236,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u7ee7\u7eed", en = "Resume")) }
    )

    /**
     * Renders the same zh/en pair as cancelButtonText but is a separate instance with its own key.
     * Either one can change its text without affecting the other.
     */
    internal val cancelDialogButtonText = composableLambdaInstance(
        // appText("取消", "Cancel")
        key = -1581447553,
        tracked = false,
        block = @Composable { _: RowScope -> Text(text = appText(zh = "\u53d6\u6d88", en = "Cancel")) }
    )
}
