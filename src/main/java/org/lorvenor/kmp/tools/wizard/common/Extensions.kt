package org.lorvenor.kmp.tools.wizard.common

/**
 * Anchor class used to look up the wizard's icon resources.
 */
internal object Extensions
