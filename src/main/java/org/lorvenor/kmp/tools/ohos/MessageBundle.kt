package org.lorvenor.kmp.tools.ohos

import org.jetbrains.annotations.NonNls

/**
 * Base name for the resource bundle, resolved on the classpath as
 * messages/MessageBundle.properties.
 */
@NonNls
private const val BUNDLE = "messages.MessageBundle"
