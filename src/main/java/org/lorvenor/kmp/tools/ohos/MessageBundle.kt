/*
 * Looks up a key in the messages.MessageBundle resource bundle and fills its placeholders in with
 * MessageFormat.
 */
package org.lorvenor.kmp.tools.ohos

import java.text.MessageFormat
import java.util.ResourceBundle
import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.MessageBundle"

object MyBundle {
    fun message(key: String, vararg params: Any): String =
        MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
