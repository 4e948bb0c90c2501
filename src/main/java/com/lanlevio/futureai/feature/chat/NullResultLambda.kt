/*
 * A singleton function object that takes no arguments and always returns null.
 */
package com.lanlevio.futureai.feature.chat

private object NullResultLambda : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
