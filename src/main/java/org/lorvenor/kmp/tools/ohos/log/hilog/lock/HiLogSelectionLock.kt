package org.lorvenor.kmp.tools.ohos.log.hilog.lock

import org.lorvenor.kmp.tools.ohos.log.base.lock.SelectionLock

/**
 * @Description hilog selection in idea text panel
 */
object HiLogSelectionLock : SelectionLock()
