package org.lorvenor.kmp.tools.ohos.debugger.actions

/**
 * 菜单项入口：Attach Debugger
 */
class AttachDebuggerMenuAction : AttachDebuggerActionBase()
