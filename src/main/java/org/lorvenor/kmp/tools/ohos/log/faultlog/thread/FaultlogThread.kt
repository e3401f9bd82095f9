/*
 * Keeps at most one check thread made by a caller-supplied factory, and interrupts and forgets it
 * when closed.
 */
package org.lorvenor.kmp.tools.ohos.log.faultlog.thread

object FaultlogThread {

    var checkThread: Thread? = null

    fun genCheck(create: () -> Thread) {
        checkThread = create()
    }

    fun closeCheck() {
        checkThread?.let {
            it.interrupt()
            checkThread = null
        }
    }

}
