package org.lorvenor.kmp.tools.ohos.log.faultlog.lock

import org.lorvenor.kmp.tools.ohos.log.base.lock.SelectionLock

/**
 * Fault Log lock
 *
 */
object FaultLogSelectionLock : SelectionLock()
