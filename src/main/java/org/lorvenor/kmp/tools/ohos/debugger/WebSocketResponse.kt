/*
 * Reply envelope that Gson builds from the server's text; result and error become maps whose JSON
 * numbers arrive as Double.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.google.gson.Gson

/**
 * WebSocket响应协议
 */
data class WebSocketResponse(
    val id: Int,
    val result: Map<String, Any>?,
    val error: Map<String, Any>?
) {
    companion object {
        /**
         * 从JSON字符串解析响应
         */
        fun fromJson(json: String): WebSocketResponse {
            return Gson().fromJson(json, WebSocketResponse::class.java)
        }
    }

    /**
     * 检查是否成功
     */
    fun isSuccess(): Boolean = error == null && result != null

    /**
     * 检查是否失败
     */
    fun isError(): Boolean = error != null

    /**
     * 转换为JSON字符串
     */
    fun toJson(): String {
        return Gson().toJson(this)
    }
}
