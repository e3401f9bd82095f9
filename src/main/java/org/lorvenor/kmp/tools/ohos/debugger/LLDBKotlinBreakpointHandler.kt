/*
 * Connects Kotlin line breakpoints to LLDBBreakpointHandler. The class is registered for
 * KotlinLineBreakpointType, and it forwards each register and unregister call to the delegate
 * after casting the breakpoint to the properties-typed form the delegate takes. It does no other
 * work beyond logging.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.jetbrains.kotlin.idea.debugger.breakpoints.KotlinLineBreakpointType

/**
 * Kotlin 行断点处理器：将断点的注册与注销委托给 LLDBBreakpointHandler。
 */
class LLDBKotlinBreakpointHandler(
    private val process: LLDBDebugProcess,
    private val delegate: LLDBBreakpointHandler
) : XBreakpointHandler<XLineBreakpoint<*>>(KotlinLineBreakpointType::class.java) {

    companion object {
        private val LOG = Logger.getInstance(LLDBKotlinBreakpointHandler::class.java)
    }

    /**
     * Only logs and prints the breakpoint type; no state is set up here.
     */
    init {
        pluginDbgPrintln("\n========== [LLDBKotlinBreakpointHandler.init] start ==========")
        LOG.info("=== LLDBKotlinBreakpointHandler ctor ===")
        LOG.info("breakpoint type: KotlinLineBreakpointType")
        pluginDbgPrintln("[LLDBKotlinBreakpointHandler.init] type: KotlinLineBreakpointType")
        pluginDbgPrintln("========== [LLDBKotlinBreakpointHandler.init] end ==========\n")
    }

    /**
     * The cast only changes the generic argument, which is erased, so it cannot fail at runtime.
     * The type argument itself is not checked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
        pluginDbgPrintln("[LLDBKotlinBreakpointHandler] delegate to LLDBBreakpointHandler")
        delegate.registerBreakpoint(breakpoint as XLineBreakpoint<XBreakpointProperties<*>>)
    }

    /**
     * The temporary flag is passed to the delegate unchanged, and the breakpoint type is printed
     * first for tracing.
     */
    override fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>, temporary: Boolean) {
        pluginDbgPrintln("\n========== [LLDBKotlinBreakpointHandler.unregisterBreakpoint] ==========")
        LOG.info("=== Kotlin breakpoint unregister -> LLDBBreakpointHandler ===")
        pluginDbgPrintln("[LLDBKotlinBreakpointHandler] unregister -> LLDBBreakpointHandler")
        pluginDbgPrintln("[LLDBKotlinBreakpointHandler] type: ${breakpoint.type.javaClass.name}")
        @Suppress("UNCHECKED_CAST")
        delegate.unregisterBreakpoint(
            breakpoint as XLineBreakpoint<com.intellij.xdebugger.breakpoints.XBreakpointProperties<*>>,
            temporary
        )
        pluginDbgPrintln("========== [LLDBKotlinBreakpointHandler.unregisterBreakpoint] end ==========\n")
    }
}
