/*
 * Singleton function object whose invoke delegates to fetchUpdateText.
 */
package com.lanlevio.futureai.data.update

internal object FetchUpdateText : (String) -> String by ::fetchUpdateText
