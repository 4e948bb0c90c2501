/*
 * Each function reads LocalLiquidSpec during composition and passes its own parameters straight
 * through to the matching Material3 component, adding only colours and a shape. No state is kept
 * between calls, and because every colour comes from the spec at composition time, providing a
 * different spec recomposes these controls with new colours. Shapes come from CozrexCorners.
 * Buttons default to Capsule and callers may override it. The text field, menu and dialog have
 * fixed shapes that callers cannot change.
 */
package com.lanlevio.futureai.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp

import com.lanlevio.futureai.ui.liquid.LocalLiquidSpec
import com.lanlevio.futureai.ui.theme.CozrexCorners
import com.lanlevio.futureai.ui.theme.contrastingContentColor

/*
 * Material3 controls dressed in the current liquid spec: continuous corners, accent and surface
 * colours. Parameters keep Material3's names and order.
 */

@Composable
internal fun GatherTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = CozrexCorners.Capsule,
    contentPadding: PaddingValues = ButtonDefaults.TextButtonContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // Reading the composition local here ties this control to the provided spec, so changing the
    // provided spec recomposes it.
    val spec = LocalLiquidSpec.current
    // A text button has no container, so only the content colour is themed. When disabled, the
    // muted colour is drawn at half alpha.
    TextButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.textButtonColors(
            contentColor = spec.accentBright,
            disabledContentColor = spec.muted.copy(alpha = 0.5f),
        ),
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * This is a filled button whose container is the spec accent.
 */
@Composable
internal fun GatherButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = CozrexCorners.Capsule,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val spec = LocalLiquidSpec.current
    // The label colour is chosen by contrastingContentColor against the accent, so it stays
    // readable whatever accent the spec supplies. When disabled, the button uses surfaceTint and
    // muted at full alpha instead, unlike the half-alpha text button.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = spec.accent,
            contentColor = contrastingContentColor(spec.accent),
            disabledContainerColor = spec.surfaceTint,
            disabledContentColor = spec.muted,
        ),
        contentPadding = contentPadding,
        content = content,
    )
}

/**
 * The spec is not read here, and every parameter is forwarded as is.
 */
@Composable
internal fun GatherIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // No colours are set, so the icon keeps Material3's defaults. Callers tint their glyphs
    // themselves, as GatherPageHeader does with spec.text.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}

/**
 * The maxLines default depends on singleLine. Defaults are evaluated in order, so passing
 * singleLine = true gives 1 and leaving it false gives Int.MAX_VALUE. An explicit maxLines
 * overrides both.
 */
@Composable
internal fun GatherOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    minLines: Int = 1,
) {
    val spec = LocalLiquidSpec.current
    // Only the text, border, label, placeholder and cursor colours are themed. Container and error
    // colours stay at OutlinedTextFieldDefaults. The shape is fixed at CozrexCorners.Control and
    // is not a parameter.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = placeholder,
        leadingIcon = leadingIcon,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        maxLines = maxLines,
        minLines = minLines,
        shape = CozrexCorners.Control,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = spec.text,
            unfocusedTextColor = spec.text,
            focusedBorderColor = spec.accent,
            unfocusedBorderColor = spec.surfaceEdge,
            focusedLabelColor = spec.accentBright,
            unfocusedLabelColor = spec.muted,
            focusedPlaceholderColor = spec.muted,
            unfocusedPlaceholderColor = spec.muted,
            cursorColor = spec.accent,
        ),
    )
}

@Composable
internal fun GatherDropdownMenu(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val spec = LocalLiquidSpec.current
    // The menu container uses the same surfaceTint as the dialog and the disabled button, with the
    // fixed Control corners.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        shape = CozrexCorners.Control,
        containerColor = spec.surfaceTint,
        content = content,
    )
}

@Composable
internal fun GatherDropdownMenuItem(
    text: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
) {
    val spec = LocalLiquidSpec.current
    // Disabled text is muted at half alpha, matching GatherTextButton. Disabled icon colours are
    // not set, so they fall back to MenuDefaults.
    DropdownMenuItem(
        text = text,
        onClick = onClick,
        modifier = modifier,
        leadingIcon = leadingIcon,
        trailingIcon = trailingIcon,
        enabled = enabled,
        colors = MenuDefaults.itemColors(
            textColor = spec.text,
            leadingIconColor = spec.muted,
            trailingIconColor = spec.muted,
            disabledTextColor = spec.muted.copy(alpha = 0.5f),
        ),
    )
}

@Composable
internal fun GatherSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val spec = LocalLiquidSpec.current
    // When checked, the thumb uses the contrasting colour against the accent track and the border
    // is transparent. When unchecked, the track is surfaceTint and the border surfaceEdge. Passing
    // null for onCheckedChange makes the switch display-only.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = contrastingContentColor(spec.accent),
            checkedTrackColor = spec.accent,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = spec.muted,
            uncheckedTrackColor = spec.surfaceTint,
            uncheckedBorderColor = spec.surfaceEdge,
        ),
    )
}

/**
 * The colour default reads LocalLiquidSpec inside the parameter default, which works because
 * defaults of a composable are evaluated in composition. An explicit colour bypasses the spec
 * entirely.
 */
@Composable
internal fun GatherCircularProgressIndicator(
    modifier: Modifier = Modifier,
    color: Color = LocalLiquidSpec.current.accent,
    strokeWidth: Dp = ProgressIndicatorDefaults.CircularStrokeWidth,
) {
    CircularProgressIndicator(modifier = modifier, color = color, strokeWidth = strokeWidth)
}

/** Determinate bar; [gapSize] is the gap between the filled part and the track. */
@Composable
internal fun GatherLinearProgressIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
    color: Color = LocalLiquidSpec.current.accent,
    trackColor: Color = LocalLiquidSpec.current.surfaceTint,
    gapSize: Dp = ProgressIndicatorDefaults.LinearIndicatorTrackGapSize,
) {
    // The progress lambda is handed on unevaluated, so the indicator reads the caller's value
    // itself. The cap is always Round and cannot be changed by callers.
    LinearProgressIndicator(
        progress = progress,
        modifier = modifier,
        color = color,
        trackColor = trackColor,
        strokeCap = StrokeCap.Round,
        gapSize = gapSize,
    )
}

@Composable
internal fun GatherAlertDialog(
    onDismissRequest: () -> Unit,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
) {
    val spec = LocalLiquidSpec.current
    // The dialog uses Sheet corners and a surfaceTint container. The title and body both use
    // spec.text, while the icon colour stays at Material3's default.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = CozrexCorners.Sheet,
        containerColor = spec.surfaceTint,
        titleContentColor = spec.text,
        textContentColor = spec.text,
    )
}
