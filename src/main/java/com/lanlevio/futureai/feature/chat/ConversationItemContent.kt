/*
 * Renders one row of a lazy conversation list from an index. It looks up the bubble at that index
 * and fades in an accent background while highlightedMessage equals the index. Row placement
 * animates with a snap under reduced motion and with a spring otherwise. The class holds the list
 * and every bubble callback, so the list can call invoke once per item. MessageBubble gets the
 * item plus two flags, one from comparing the index with retryUserIndex and one from comparing the
 * id with speakingMessageKey.
 */
package com.lanlevio.futureai.feature.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.ContinuousCornerShape

class ConversationItemContent(
    private val items: List<ChatBubble>,
    private val reduced: Boolean,
    private val highlightedMessage: MutableState<Int?>,
    private val retryUserIndex: Int,
    private val onRegenerate: (Int) -> Unit,
    private val onRetry: (Int) -> Unit,
    private val speakingMessageKey: String?,
    private val onSpeak: ((String, String) -> Unit)?,
    private val onEditMessage: (Int) -> Unit,
    private val onShareMessage: ((String) -> Unit)?,
    private val onToggleBookmark: (Int) -> Unit,
    private val onRememberMessage: ((String) -> Unit)?,
    private val onBranchMessage: (Int) -> Unit,
    private val canBranch: Boolean,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws for an index outside items, so the lazy list's item count must match items.size.
        val item: ChatBubble = items[index]
        // The id is positional: index 3 gives "message-3", and that row shows as speaking only
        // when speakingMessageKey equals that string.
        val id: String = "message-$index"

        // Reading the state's value during composition makes this row recompose whenever the
        // highlighted index changes.
        val targetHighlight: Float =
            if (highlightedMessage.value == index) 1f else 0f

        val highlight: Float by
            animateFloatAsState(
                targetValue = targetHighlight,
                animationSpec = if (reduced) snap() else tween(durationMillis = 180),
                label = "message-locate-highlight",
            )
        val animateItem: Modifier =
            with(scope) {
                // Null fade specs turn off appear and disappear fades, so only placement moves are
                // animated.
                Modifier.animateItem(
                    fadeInSpec = null,
                    placementSpec = if (reduced) {
                        snap()
                    } else {
                        spring(
                            dampingRatio = 0.88f,
                            stiffness = 520f,
                        )
                    },
                    fadeOutSpec = null,
                )
            }
        val itemShape = ContinuousCornerShape(18.dp)
        // Alpha is highlight times 0.12: a fully highlighted row gets a 12% accent tint, and
        // halfway through the animation it gets 6%.
        val highlightedItem: Modifier =
            animateItem.background(
                LocalLiquidSpec.current.accent.copy(alpha = highlight * 0.12f),
                itemShape,
            )
        // The semantics block is rebuilt only when the index changes.
        val highlightSemantics = remember(index) {
            // Receives the shared MutableState object itself rather than its current value.
            HighlightedMessageSemantics(index, highlightedMessage)
        }

        // Padding comes after background in the chain, so the tinted shape also covers the 4 dp
        // inset around the bubble.
        Box(
            modifier = highlightedItem
                .semantics(properties = highlightSemantics)
                .padding(4.dp),
        ) {
            // Only the row whose index equals retryUserIndex gets the retry flag; if no index
            // matches, no row gets it.
            MessageBubble(
                item,
                index,
                index == retryUserIndex,
                onRegenerate,
                onRetry,
                id,
                speakingMessageKey == id,
                onSpeak,
                onEditMessage,
                onShareMessage,
                onToggleBookmark,
                onRememberMessage,
                onBranchMessage,
                canBranch,
            )
        }
    }
}
