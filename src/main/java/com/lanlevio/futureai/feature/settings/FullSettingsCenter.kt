/*
 * Switches the settings centre between sections. A SeekableTransitionState drives an
 * AnimatedContent that draws SettingsSectionPage for the section being shown, while
 * selectedSection records where the user is headed and drives the header and the back handler.
 * Taps go through openSection, which sets selectedSection first and then snaps or animates the
 * transition in the page's coroutine scope. A predictive back gesture hands its progress to
 * FullSettingsCenterBackProgressCollector together with the motion state, origin tracker and back
 * flags, then either finishes on GENERAL or, if cancelled, launches animateCategoryBack. A
 * generation counter and the stored rollback job keep an older gesture's rollback apart from a
 * newer gesture.
 */
package com.lanlevio.futureai.feature.settings

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.dp

import com.lanlevio.futureai.domain.ai.AiSettings
import com.lanlevio.futureai.domain.settings.AppPreferences
import com.lanlevio.futureai.domain.settings.SettingsSection
import com.lanlevio.futureai.domain.usage.UsageSnapshot
import com.lanlevio.futureai.ui.components.GatherPageHeader
import com.lanlevio.futureai.ui.liquid.LinearNavigationMotion
import com.lanlevio.futureai.ui.liquid.LiquidStage
import com.lanlevio.futureai.ui.liquid.LocalGlassPrefs
import com.lanlevio.futureai.ui.liquid.PageOriginTracker
import com.lanlevio.futureai.ui.liquid.gatherPageTransition
import com.lanlevio.futureai.ui.liquid.navigationSpringSpec
import com.lanlevio.futureai.ui.liquid.trackPageOrigins
import com.lanlevio.futureai.ui.theme.appText

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 设置中心。入口是 GENERAL 分区（搜索、分区列表、版本与重置），其余分区各占一页；
 * 从分区页返回（按钮或预测性返回手势）回到 GENERAL，在 GENERAL 返回则交给 [onBack] 离开设置中心。
 *
 * Every value shown comes from the caller and every change goes back through a callback, so the
 * root keeps the states and runs the work (saving, tests, clearing). Sections that other pages
 * fill get their entry from the caller: [updates] is drawn inside UPDATES, and HEALTH, AUDIT,
 * ARENA and TASKS open those pages through [onOpenHealth], [onOpenAudit], [onOpenArena] and
 * [onOpenTasks]. A positive [openUpdatesRequest] opens UPDATES, also when the centre first shows;
 * [onUpdatesRequestHandled] then tells the caller, which sets the request back to 0 so that the next
 * visit starts on GENERAL again.
 */
@Composable
fun FullSettingsCenter(
    preferences: AppPreferences,
    onPreferencesChanged: (AppPreferences) -> Unit,
    onResetPreferences: () -> Unit,
    settings: AiSettings,
    profiles: List<AiSettings>,
    activeProfileId: String,
    onSettingsChanged: (AiSettings) -> Unit,
    onSaveProfile: (AiSettings) -> Unit,
    onDeleteProfile: (String) -> Unit,
    onActivateProfile: (String) -> Unit,
    onTestConnection: (AiSettings) -> Unit,
    onLoadModels: (AiSettings) -> Unit,
    modelsLoading: Boolean,
    settingsMessage: String?,
    settingsMessageIsError: Boolean,
    operationMessage: String,
    cacheBytes: Long,
    usage: UsageSnapshot,
    customPromptCount: Int,
    onClearCache: () -> Unit,
    onClearChatHistory: () -> Unit,
    onClearFinishedTasks: () -> Unit,
    onClearUsage: () -> Unit,
    onImportPrompts: () -> Unit,
    onExportPrompts: () -> Unit,
    onOpenHealth: () -> Unit,
    onOpenAudit: () -> Unit,
    onOpenArena: () -> Unit,
    onOpenTasks: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    openUpdatesRequest: Int = 0,
    onUpdatesRequestHandled: () -> Unit = {},
    updates: @Composable () -> Unit = {},
) {
    val reduceMotion = LocalGlassPrefs.current.reduceMotion
    // A zero length makes every category change and back gesture jump without animation.
    val transitionMillis = if (reduceMotion) 0 else LinearNavigationMotion.PAGE_MILLIS
    // Seekable, so a back gesture can hold the transition part of the way. It starts on GENERAL to
    // match selectedSection.
    val categoryMotionState = remember { SeekableTransitionState(SettingsSection.GENERAL) }
    val categoryTransition = rememberTransition(categoryMotionState, label = "settings-category")
    // Shared by the trackPageOrigins modifier on the stage and by the back flow, which calls
    // cancelBackPreview on it once a gesture completes.
    val categoryOriginTracker = remember { PageOriginTracker() }
    // While categoryBackActive is true, the transitionSpec uses categoryBackOrigin and interactive
    // mode instead of a centred, plain transition.
    val categoryBackActive = remember { mutableStateOf(false) }
    val categoryBackOrigin = remember { mutableStateOf(TransformOrigin.Center) }
    // Counts back gestures, so that a cancelled gesture can tell whether a newer one has started
    // since.
    val categoryBackGeneration = remember { mutableStateOf(0) }
    // The rollback launched by the last cancelled gesture. A new gesture cancels it and waits for
    // it before touching the transition.
    var categoryRollback by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    // The section the user is on. It changes before the transition runs and, after a back
    // gesture, only once the gesture has finished, so the back handler stays enabled while it runs.
    var selectedSection by remember { mutableStateOf(SettingsSection.GENERAL) }

    // Passed to every section page as onOpenSection and used by the header's back button. Each
    // call launches its own coroutine in the page scope.
    val openSection: (SettingsSection) -> Unit = { section ->
        selectedSection = section
        scope.launch {
            // transitionMillis is 0 only with reduce motion on; snapTo then moves to the section
            // with no spring at all.
            if (transitionMillis == 0) {
                categoryMotionState.snapTo(section)
            } else {
                categoryMotionState.animateTo(section, navigationSpringSpec(transitionMillis))
            }
        }
    }

    // 0 is no request.
    LaunchedEffect(openUpdatesRequest) {
        // Keyed on the request value, so each new positive value runs this once. Snapping instead
        // of animating makes the centre open directly on UPDATES, also on its first frame.
        if (openUpdatesRequest > 0) {
            selectedSection = SettingsSection.UPDATES
            categoryMotionState.snapTo(SettingsSection.UPDATES)
            // When the caller sets the value back to 0, the effect reruns and does nothing. The
            // next positive value then opens UPDATES again.
            onUpdatesRequestHandled()
        }
    }

    // Inside a section the gesture goes back to GENERAL; on GENERAL the root's handler takes it.
    PredictiveBackHandler(enabled = selectedSection != SettingsSection.GENERAL) { progress ->
        val sectionOnGestureStart = categoryMotionState.currentState
        // Each gesture takes a new number. The catch block launches a rollback only if no later
        // gesture has taken a number since.
        categoryBackGeneration.value += 1
        val generation = categoryBackGeneration.value
        // Cancel the previous rollback and wait for it, so its animation has stopped before this
        // gesture moves the transition.
        categoryRollback?.cancel()
        categoryRollback?.join()
        categoryRollback = null
        try {
            // Suspends until the system's back events end. It returns normally when the user
            // commits the gesture and throws CancellationException when they cancel it.
            progress.collect(
                FullSettingsCenterBackProgressCollector(
                    transitionMillis = transitionMillis,
                    categoryOriginTracker = categoryOriginTracker,
                    categoryMotionState = categoryMotionState,
                    returnTo = SettingsSection.GENERAL,
                    categoryBackActive = categoryBackActive,
                    categoryBackOrigin = categoryBackOrigin,
                ),
            )
            if (transitionMillis == 0) {
                categoryMotionState.snapTo(SettingsSection.GENERAL)
            } else {
                // remainingMillis gets the full length, the fraction the gesture has already
                // covered and true, so the finishing spring's length depends on how far the page
                // was already dragged.
                categoryMotionState.animateTo(
                    SettingsSection.GENERAL,
                    navigationSpringSpec(
                        LinearNavigationMotion.remainingMillis(transitionMillis, categoryMotionState.fraction, true),
                    ),
                )
            }
            // These are cleared only after the finishing animation, so the transition keeps the
            // gesture's origin and interactive mode until GENERAL is reached.
            categoryOriginTracker.cancelBackPreview()
            categoryBackActive.value = false
            selectedSection = SettingsSection.GENERAL
        } catch (error: CancellationException) {
            // The rollback runs in the page scope, because this collector is being cancelled.
            if (generation == categoryBackGeneration.value) {
                // If gestures are cancelled in quick succession, only the newest launches a
                // rollback; an older one sees a higher generation and skips. The rollback is
                // launched in the page scope because the handler's own coroutine is ending.
                categoryRollback = scope.launch {
                    animateCategoryBack(
                        transitionMillis,
                        categoryMotionState,
                        sectionOnGestureStart,
                        generation,
                        categoryOriginTracker,
                        categoryBackGeneration,
                        categoryBackActive,
                    )
                }
            }
            // Rethrown, so the handler's coroutine still ends as cancelled rather than completing.
            throw error
        }
    }

    // Starts at 88.dp until GatherPageHeader reports its measured height through onHeight. The
    // pages read it as their top padding.
    var headerHeight by remember { mutableStateOf(88.dp) }
    // The header reads its title and subtitle from this target section. The content draws whatever
    // section the transition is showing, and the two can differ while the page animates.
    val section = selectedSection
    LiquidStage(
        modifier = modifier.fillMaxSize().systemBarsPadding().trackPageOrigins(categoryOriginTracker),
        content = {
            categoryTransition.AnimatedContent(
                transitionSpec = {
                    gatherPageTransition(
                        forward = targetState != SettingsSection.GENERAL,
                        reducedMotion = reduceMotion,
                        origin = if (categoryBackActive.value) categoryBackOrigin.value else TransformOrigin.Center,
                        interactive = categoryBackActive.value,
                    )
                },
            ) { shown ->
                Box(Modifier.fillMaxSize()) {
                    // Each shown section gets the header height, so its content starts below the
                    // floating header.
                    SettingsSectionPage(
                        section = shown,
                        topPadding = headerHeight,
                        preferences = preferences,
                        onPreferencesChanged = onPreferencesChanged,
                        onResetPreferences = onResetPreferences,
                        onOpenSection = openSection,
                        settings = settings,
                        profiles = profiles,
                        activeProfileId = activeProfileId,
                        onSettingsChanged = onSettingsChanged,
                        onSaveProfile = onSaveProfile,
                        onDeleteProfile = onDeleteProfile,
                        onActivateProfile = onActivateProfile,
                        onTestConnection = onTestConnection,
                        onLoadModels = onLoadModels,
                        modelsLoading = modelsLoading,
                        settingsMessage = settingsMessage,
                        settingsMessageIsError = settingsMessageIsError,
                        operationMessage = operationMessage,
                        cacheBytes = cacheBytes,
                        usage = usage,
                        customPromptCount = customPromptCount,
                        onClearCache = onClearCache,
                        onClearChatHistory = onClearChatHistory,
                        onClearFinishedTasks = onClearFinishedTasks,
                        onClearUsage = onClearUsage,
                        onImportPrompts = onImportPrompts,
                        onExportPrompts = onExportPrompts,
                        onOpenHealth = onOpenHealth,
                        onOpenAudit = onOpenAudit,
                        onOpenArena = onOpenArena,
                        onOpenTasks = onOpenTasks,
                        updates = updates,
                    )
                }
            }
        },
        header = {
            GatherPageHeader(
                title = if (section == SettingsSection.GENERAL) appText("设置", "Settings") else sectionTitle(section),
                subtitle = if (section == SettingsSection.GENERAL) {
                    appText("搜索设置或选择分区", "Search settings or pick a section")
                } else {
                    sectionDescription(section)
                },
                onBack = {
                    if (selectedSection == SettingsSection.GENERAL) onBack() else openSection(SettingsSection.GENERAL)
                },
                onHeight = { headerHeight = it },
            )
        },
    )
}

/** 分区标题：中文取 [SettingsSection.title]，英文取 [englishSectionName]。 */
@Composable
internal fun sectionTitle(section: SettingsSection): String =
    appText(section.title, englishSectionName(section))

/** 分区说明：中文取 [SettingsSection.description]，英文取 [englishSectionDescription]。 */
@Composable
internal fun sectionDescription(section: SettingsSection): String =
    appText(section.description, englishSectionDescription(section))
