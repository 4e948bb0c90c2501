/*
 * Supplies a content-type lambda that returns null for every item, whatever it gets.
 */
package com.lanlevio.futureai.feature.settings

val AiProviderPresetDefaultType: (Any?) -> Any? = { null }
