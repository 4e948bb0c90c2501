/*
 * An immutable value carrying the text, icon and prompt id for one welcome action.
 */
package com.lanlevio.futureai.feature.chat

internal data class WelcomeAction(
    val title: String,
    val detail: String,
    val promptId: String,
    val icon: String,
)
