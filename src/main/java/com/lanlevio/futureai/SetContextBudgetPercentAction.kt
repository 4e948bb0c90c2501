/*
 * Adapts the context budget setter on the view model to an (Int) -> Boolean function.
 */
package com.lanlevio.futureai

import com.lanlevio.futureai.feature.chat.ChatViewModel

/** 设置上下文预算比例。 */
internal class SetContextBudgetPercentAction(private val viewModel: ChatViewModel) : (Int) -> Boolean {
    /**
     * The percent reaches the view model without any range check here.
     */
    override fun invoke(percent: Int): Boolean {
        return viewModel.setContextBudgetPercent(percent)
    }
}
