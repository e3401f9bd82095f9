/*
 * Guards one shared flag that CHECK or SELECT work can hold; check() and select() try to claim it
 * and report whether their kind now holds it, and checkFree() or selectFree() release it.
 */
package org.lorvenor.kmp.tools.ohos.log.base.lock

open class SelectionLock {

    var lock: SelectionLockEnum = SelectionLockEnum.FREE

    @Synchronized
    fun getLock(l: SelectionLockEnum) {
        if(lock.isFree()) {
            lock = l
        }
    }

    @Synchronized
    fun freeLock(l: SelectionLockEnum) {
        // A release by the kind that does not hold the lock does nothing.
        if(lock == l) {
            lock = SelectionLockEnum.FREE
        }
    }

    fun check(): Boolean {
        getLock(SelectionLockEnum.CHECK)
        return lock.isCheck()
    }

    fun select(): Boolean {
        getLock(SelectionLockEnum.SELECT)
        return lock.isSelect()
    }

    fun checkFree() {
        freeLock(SelectionLockEnum.CHECK)
    }

    fun selectFree() {
        freeLock(SelectionLockEnum.SELECT)
    }
}
