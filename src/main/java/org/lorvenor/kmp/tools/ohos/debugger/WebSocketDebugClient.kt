/*
 * Opens one OkHttp WebSocket to a debug server, sends JSON requests tagged with an integer id, and
 * passes each reply that carries that id to the callback registered for it. messageCallbacks is
 * shared between the caller's thread, which registers callbacks in sendMessage, and OkHttp's
 * listener thread, which removes and runs them in handleMessage; that is why it is a concurrent
 * map. Sends go through the socket that connect stores, so connect comes first.
 * executeDebugStartSequence chains three requests and reports either onComplete or the first
 * failure through onError.
 */
package org.lorvenor.kmp.tools.ohos.debugger

import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * WebSocket客户端，用于连接鸿蒙设备的debugserver
 *
 * debugserver地址: ws://{host}:{port}
 * 协议: WebSocket (ws://)
 * 消息格式: JSON {id, method, params}
 */
class WebSocketDebugClient {
    /**
     * Null before connect and after close; sendMessage, close and isConnected all read it.
     */
    private var webSocket: WebSocket? = null
    /**
     * Pending requests keyed by id; an entry lives until its reply arrives, its send fails, or
     * close clears the map. Registering an id that is already pending replaces the earlier
     * callback.
     */
    private val messageCallbacks = ConcurrentHashMap<Int, (String) -> Unit>()
    private val gson = Gson()

    /**
     * 连接到debugserver
     *
     * @param host 主机地址
     * @param port forward的本地端口
     * @param onConnected 连接成功回调
     * @param onError 错误回调
     */
    fun connect(
        host: String,
        port: Int,
        onConnected: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Returns as soon as the connection is queued; success or failure is reported later on
        // OkHttp's thread through onConnected or onError.
        pluginDbgPrintln("[WebSocketDebugClient] connecting to ws://$host:$port...")

        // 创建OkHttp客户端，设置较长的超时时间
        val client = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()

        // 创建WebSocket请求
        val request = Request.Builder()
            .url("ws://$host:$port")
            .build()

        // 创建WebSocketListener
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                pluginDbgPrintln("[WebSocketDebugClient] ✓ WebSocket connected")
                onConnected()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                pluginDbgPrintln("[WebSocketDebugClient] message: $text")
                handleMessage(text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                pluginDbgPrintln("[WebSocketDebugClient] ✗ WebSocket failed: ${t.message}")
                t.printStackTrace()
                // Fires both for failed opens and for drops after opening; the webSocket field
                // stays set, so isConnected still returns true afterwards.
                onError(t.message ?: "Unknown error")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                pluginDbgPrintln("[WebSocketDebugClient] WebSocket closing: code=$code, reason=$reason")
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                pluginDbgPrintln("[WebSocketDebugClient] WebSocket closed: code=$code, reason=$reason")
            }
        }

        // 连接WebSocket
        this.webSocket = client.newWebSocket(request, listener)
    }

    /**
     * 处理收到的消息
     */
    private fun handleMessage(text: String) {
        // Only replies with a numeric id are dispatched; messages without an id, such as
        // server-pushed events, return silently. Malformed JSON or a non-object top level is
        // caught and logged here, so a bad frame never reaches the listener.
        try {
            val obj = JsonParser.parseString(text).asJsonObject
            if (!obj.has("id")) return
            val idElement = obj.get("id")
            if (idElement.isJsonNull || !idElement.isJsonPrimitive || !idElement.asJsonPrimitive.isNumber) return

            val id = idElement.asInt
            // remove makes each callback one-shot: a second reply with the same id finds nothing
            // and is only logged. The callback receives the raw text, not the parsed object.
            messageCallbacks.remove(id)?.let { callback ->
                callback(text)
            } ?: pluginDbgPrintln("[WebSocketDebugClient]  no callback for message id $id")
        } catch (e: Exception) {
            pluginDbgPrintln("[WebSocketDebugClient] ✗ failed to parse message: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 发送消息到debugserver
     *
     * @param id 消息id，用于匹配请求和响应
     * @param method 方法名（如 "Runtime.enable"）
     * @param params 参数
     * @param onResponse 响应回调
     */
    fun sendMessage(
        id: Int,
        method: String,
        params: Map<String, Any>,
        onResponse: (String) -> Unit
    ) {
        // 注册回调
        messageCallbacks[id] = onResponse

        // 构建消息
        val message = WebSocketMessage(id, method, params)
        // Gson writes the three properties as one object; for example id 1, "Runtime.enable" and
        // empty params become {"id":1,"method":"Runtime.enable","params":{}}.
        val json = message.toJson()

        pluginDbgPrintln("[WebSocketDebugClient] send: $json")

        // 发送
        val success = webSocket?.send(json) ?: false
        // The callback was registered before sending so that a fast reply on the listener thread
        // finds it. send yields false when there is no socket or OkHttp refuses the frame, for
        // example after close; the callback is then dropped, onResponse never runs and nothing
        // else reports it.
        if (!success) {
            pluginDbgPrintln("[WebSocketDebugClient] ✗ send failed")
            messageCallbacks.remove(id)
        }
    }

    /**
     * 关闭WebSocket连接
     */
    fun close() {
        pluginDbgPrintln("[WebSocketDebugClient] closing WebSocket...")
        // 1000 is the WebSocket normal-closure code. Clearing the callbacks means pending replies,
        // including an unfinished handshake step, are never delivered, so neither onComplete nor
        // onError fires.
        webSocket?.close(1000, "Normal closure")
        webSocket = null
        messageCallbacks.clear()
    }

    /**
     * 检查是否已连接
     */
    fun isConnected(): Boolean = webSocket != null

    /**
     * 执行调试启动序列（完整流程）
     *
     * 按顺序发送：
     * 1. Runtime.enable
     * 2. Debugger.enable
     * 3. Runtime.runIfWaitingForDebugger
     *
     * @param onComplete 完成回调
     * @param onError 错误回调
     */
    fun executeDebugStartSequence(
        onComplete: () -> Unit,
        onError: (String) -> Unit
    ) {
        // Uses the fixed ids 1, 2 and 3, so another request with one of those ids while the
        // handshake is pending takes over its callback. Each step is sent only from inside the
        // previous reply's callback, which keeps the order; if a reply never comes, neither
        // outcome callback fires.
        pluginDbgPrintln("[WebSocketDebugClient] starting debug handshake...")

        // 步骤1: Runtime.enable
        pluginDbgPrintln("[WebSocketDebugClient] [1/3] Runtime.enable...")
        sendMessage(1, "Runtime.enable", emptyMap()) { response1 ->
            pluginDbgPrintln("[WebSocketDebugClient] [1/3] Runtime.enable response: $response1")

            try {
                val resp1 = WebSocketResponse.fromJson(response1)
                // Only an error field counts as failure; a reply with neither result nor error
                // moves on to the next step.
                if (resp1.isError()) {
                    val errorMsg = "Runtime.enable failed: ${resp1.error}"
                    pluginDbgPrintln("[WebSocketDebugClient] ✗ $errorMsg")
                    onError(errorMsg)
                    return@sendMessage
                }

                // 步骤2: Debugger.enable
                pluginDbgPrintln("[WebSocketDebugClient] [2/3] Debugger.enable...")
                val debuggerParams = mapOf(
                    "options" to listOf("enableLaunchAccelerate"),
                    "maxScriptsCacheSize" to 10000000.0
                )

                sendMessage(2, "Debugger.enable", debuggerParams) { response2 ->
                    pluginDbgPrintln("[WebSocketDebugClient] [2/3] Debugger.enable response: $response2")

                    try {
                        val resp2 = WebSocketResponse.fromJson(response2)
                        if (resp2.isError()) {
                            val errorMsg = "Debugger.enable failed: ${resp2.error}"
                            pluginDbgPrintln("[WebSocketDebugClient] ✗ $errorMsg")
                            onError(errorMsg)
                            return@sendMessage
                        }

                        // 提取debuggerId
                        val debuggerId = resp2.result?.get("debuggerId")
                        // Read with safe calls, so a reply without result logs null instead of
                        // failing; the value is only logged and not passed on.
                        pluginDbgPrintln("[WebSocketDebugClient] ✓ debuggerId: $debuggerId")

                        // 步骤3: Runtime.runIfWaitingForDebugger
                        pluginDbgPrintln("[WebSocketDebugClient] [3/3] Runtime.runIfWaitingForDebugger...")
                        sendMessage(3, "Runtime.runIfWaitingForDebugger", emptyMap()) { response3 ->
                            pluginDbgPrintln("[WebSocketDebugClient] [3/3] Runtime.runIfWaitingForDebugger response: $response3")

                            // Each level catches failures parsing its own reply and reports them
                            // through onError; an exception thrown by onComplete itself also lands
                            // in this catch and is reported as a parse failure.
                            try {
                                val resp3 = WebSocketResponse.fromJson(response3)
                                if (resp3.isError()) {
                                    val errorMsg = "Runtime.runIfWaitingForDebugger failed: ${resp3.error}"
                                    pluginDbgPrintln("[WebSocketDebugClient] ✗ $errorMsg")
                                    onError(errorMsg)
                                    return@sendMessage
                                }

                                pluginDbgPrintln("[WebSocketDebugClient] ✓ handshake complete, app resumed")
                                onComplete()
                            } catch (e: Exception) {
                                val errorMsg = "Failed to parse Runtime.runIfWaitingForDebugger response: ${e.message}"
                                pluginDbgPrintln("[WebSocketDebugClient] ✗ $errorMsg")
                                e.printStackTrace()
                                onError(errorMsg)
                            }
                        }
                    } catch (e: Exception) {
                        val errorMsg = "Failed to parse Debugger.enable response: ${e.message}"
                        pluginDbgPrintln("[WebSocketDebugClient] ✗ $errorMsg")
                        e.printStackTrace()
                        onError(errorMsg)
                    }
                }
            } catch (e: Exception) {
                val errorMsg = "Failed to parse Runtime.enable response: ${e.message}"
                pluginDbgPrintln("[WebSocketDebugClient] ✗ $errorMsg")
                e.printStackTrace()
                onError(errorMsg)
            }
        }
    }
}
