/*
 * Scrolls a lazy list to the end of the chat bubbles. It jumps instantly when reduced motion is
 * requested and animates otherwise.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToLatestMessage(
    reduceMotion: Boolean,
    listState: LazyListState,
    bubbles: List<ChatBubble>
) {
    // Targets the item right after the last bubble.
    val targetIndex = bubbles.size
    if (reduceMotion) {
        listState.scrollToItem(targetIndex)
    } else {
        listState.animateScrollToItem(targetIndex)
    }
}
