/*
 * Outgoing request envelope; Gson serializes the id, method and params properties by reflection
 * into the JSON object the debug client sends.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.google.gson.Gson

/**
 * WebSocket消息协议
 * 用于与鸿蒙debugserver通信
 */
data class WebSocketMessage(
    val id: Int,
    val method: String,
    val params: Map<String, Any>
) {
    companion object {
        /**
         * 从JSON字符串解析消息
         */
        fun fromJson(json: String): WebSocketMessage {
            return Gson().fromJson(json, WebSocketMessage::class.java)
        }
    }

    /**
     * 转换为JSON字符串
     */
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
