/*
 * Searches the registered settings sections by an English name, description and alias list, and
 * returns each match paired with its English name. For each section, the search joins the three
 * `when` tables below into one string and does a case-insensitive substring test, so a query can
 * hit any of the three. Each table has no else branch, so it must stay exhaustive: a new section
 * needs an entry in all three before the code compiles.
 */
package com.lanlevio.futureai.feature.settings

import com.lanlevio.futureai.domain.settings.SettingsSearchEntry
import com.lanlevio.futureai.domain.settings.SettingsSection

/**
 * 按英文标题、描述和常用英文别名搜索设置分区。
 */
internal fun searchEnglishSettingsSections(query: String): List<SettingsSearchEntry> {
    // Trimming drops leading and trailing spaces. A blank query returns nothing, because an empty
    // string is contained in every haystack and would otherwise match every section.
    val normalized = query.trim()
    if (normalized.isEmpty()) return emptyList()
    // Results keep the order of SettingsSection.registered, and only sections in that list can be
    // returned.
    return SettingsSection.registered
        .filter { section ->
            val haystack = "${englishSectionName(section)} ${englishSectionDescription(section)} ${englishSectionAliases(section)}"
            // Because the test ignores case, "API KEY" matches the lowercase "api key" in the
            // PROVIDERS aliases.
            haystack.contains(normalized, ignoreCase = true)
        }
        .map { section ->
            SettingsSearchEntry(englishSectionName(section), section)
        }
}

/**
 * This name is searched and also becomes the title of each search result.
 */
internal fun englishSectionName(section: SettingsSection): String =
    when (section) {
        SettingsSection.GENERAL -> "General"
        SettingsSection.ACCOUNT -> "Local profile"
        SettingsSection.APPEARANCE -> "Appearance"
        SettingsSection.LANGUAGE_REGION -> "Language and region"
        SettingsSection.CHAT -> "Chat"
        SettingsSection.PROVIDERS -> "AI providers"
        SettingsSection.MODEL_ROUTING -> "Model routing"
        SettingsSection.TASKS -> "Task engine"
        SettingsSection.USAGE -> "Usage"
        SettingsSection.ATTACHMENTS -> "Attachments"
        SettingsSection.VOICE -> "Voice"
        SettingsSection.UPDATES -> "Updates"
        SettingsSection.HEALTH -> "Health"
        SettingsSection.AUDIT -> "Audit and history"
        SettingsSection.ARENA -> "Model comparison"
        SettingsSection.SECURITY -> "Security and privacy"
        SettingsSection.STORAGE -> "Data and storage"
        SettingsSection.DIAGNOSTICS -> "About and diagnostics"
    }

/**
 * Descriptions are only searched here and are not copied into the result.
 */
internal fun englishSectionDescription(section: SettingsSection): String =
    when (section) {
        SettingsSection.GENERAL -> "Version, defaults, search and reset"
        SettingsSection.ACCOUNT -> "On-device nickname and profile ID; no cloud login or sync"
        SettingsSection.APPEARANCE -> "Theme, text size and animation"
        SettingsSection.LANGUAGE_REGION -> "App language, system region and time zone"
        SettingsSection.CHAT -> "Model defaults, labels and conversation history"
        SettingsSection.PROVIDERS -> "Providers, keys, models and connection tests"
        SettingsSection.MODEL_ROUTING -> "Automatic model choice, preferences and fallback"
        SettingsSection.TASKS -> "Review, permissions, limits and task history"
        SettingsSection.USAGE -> "Token usage, timing, errors and estimated cost"
        SettingsSection.ATTACHMENTS -> "Supported formats, limits and cache"
        SettingsSection.VOICE -> "Speech recognition, text-to-speech and privacy"
        SettingsSection.UPDATES -> "Check, download, verify and install updates"
        SettingsSection.HEALTH -> "Diagnostics, repair and notifications"
        SettingsSection.AUDIT -> "Task, repair and notification records"
        SettingsSection.ARENA -> "Compare models and task reputation"
        SettingsSection.SECURITY -> "Key protection, local data and transmission"
        SettingsSection.STORAGE -> "Conversations, usage, cache and migration"
        SettingsSection.DIAGNOSTICS -> "Version, configuration and diagnostics"
    }

/**
 * Aliases are space-separated lowercase keywords that only feed the haystack. Substring matching
 * also lets a partial word hit, so "encrypt" finds SECURITY through "encryption".
 */
private fun englishSectionAliases(section: SettingsSection): String =
    when (section) {
        SettingsSection.GENERAL -> "settings preferences reset"
        SettingsSection.ACCOUNT -> "account profile nickname local device identity id"
        SettingsSection.APPEARANCE -> "dark light color colour glass blur font motion accessibility"
        SettingsSection.LANGUAGE_REGION -> "language english chinese region locale country timezone"
        SettingsSection.CHAT -> "message conversation memory context history model"
        SettingsSection.PROVIDERS -> "api key url openai anthropic gemini deepseek qwen glm"
        SettingsSection.MODEL_ROUTING -> "automatic route select fallback"
        SettingsSection.TASKS -> "agent permission phone steps"
        SettingsSection.USAGE -> "billing price tokens cost"
        SettingsSection.ATTACHMENTS -> "files images documents upload"
        SettingsSection.VOICE -> "microphone audio tts speech"
        SettingsSection.UPDATES -> "version upgrade apk download install"
        SettingsSection.HEALTH -> "diagnostic repair self check"
        SettingsSection.AUDIT -> "logs records notifications"
        SettingsSection.ARENA -> "models comparison rating"
        SettingsSection.SECURITY -> "privacy encryption password key"
        SettingsSection.STORAGE -> "cache data export delete history"
        SettingsSection.DIAGNOSTICS -> "about version github log"
    }
