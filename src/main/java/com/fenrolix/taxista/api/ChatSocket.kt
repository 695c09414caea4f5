package com.fenrolix.taxista.api

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenrolix.taxista.chat.ChatUtils
import com.fenrolix.taxista.items.AckChat
import com.fenrolix.taxista.items.HistoryChat
import com.fenrolix.taxista.items.MessageBody
import com.fenrolix.taxista.items.MessageChat
import com.fenrolix.taxista.items.MessageReceived
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID

/**
 * WebSocket client of a service's chat. The server speaks ActionCable: once welcomed, the socket
 * subscribes to the channel named by ChatUtils.getIdentifier(), and each ChatUtils frame travels as
 * the "data" of a "message" command on that channel (frames sent before the subscription is
 * confirmed wait for it). What the channel broadcasts arrives under "message" and is decoded by its
 * "event" into chatLiveData, on the main thread.
 */
class ChatSocket {

    private val client = OkHttpClient()
    private val gson = Gson()
    private val identifier = ChatUtils.getIdentifier()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val liveData = MutableLiveData<MessageChat?>()
    val chatLiveData: LiveData<MessageChat?> get() = liveData

    private val lock = Any()
    private var webSocket: WebSocket? = null
    private var subscribed = false
    private val pending = ArrayList<String>()

    /** Opens the socket to url, closing any socket opened before. */
    fun connectWebSocket(url: String) {
        close()
        val request = Request.Builder()
            .url(url)
            .header("Sec-WebSocket-Protocol", "actioncable-v1-json")
            .build()
        synchronized(lock) {
            webSocket = client.newWebSocket(request, Listener())
        }
    }

    fun sendAck(serverMessageId: String?) = send(ChatUtils.sendAck(serverMessageId))

    fun getHistory(nextToken: String) = send(ChatUtils.getHistory(nextToken))

    fun sendMessage(text: String, uuid: UUID) = send(ChatUtils.sendMessage(text, uuid))

    fun sendWritingEvent() = send(ChatUtils.writing())

    fun senOnlineEvent() = send(ChatUtils.onLine())

    fun sendLocation(lat: String, lng: String, uuid: UUID) = send(ChatUtils.sendLocation(lat, lng, uuid))

    fun sendAudio(token: String, durationMs: Int, uuid: UUID) = send(ChatUtils.sendAudio(token, durationMs, uuid))

    fun close() {
        synchronized(lock) {
            webSocket?.close(NORMAL_CLOSURE, null)
            reset()
        }
    }

    /** Frames sent with no socket open are dropped. */
    private fun send(data: String) {
        val frame = command(ChatUtils.COMMAND_MESSAGE, data)
        synchronized(lock) {
            val socket = webSocket ?: return
            if (subscribed) socket.send(frame) else pending.add(frame)
        }
    }

    /** An ActionCable command frame on the chat channel, with data (a JSON string) when given. */
    private fun command(command: String, data: String?): String {
        val frame = JsonObject()
        frame.addProperty("command", command)
        frame.addProperty("identifier", identifier)
        if (data != null) frame.addProperty("data", data)
        return frame.toString()
    }

    private fun reset() {
        webSocket = null
        subscribed = false
        pending.clear()
    }

    private inner class Listener : WebSocketListener() {

        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = try {
                JsonParser.parseString(text)
            } catch (e: JsonParseException) {
                Log.w(TAG, "Unreadable frame: $text")
                return
            }
            if (!frame.isJsonObject) return
            val json = frame.asJsonObject
            when (json.string("type")) {
                "welcome" -> webSocket.send(command("subscribe", null))
                "confirm_subscription" -> synchronized(lock) {
                    if (this@ChatSocket.webSocket !== webSocket) return
                    subscribed = true
                    pending.forEach { webSocket.send(it) }
                    pending.clear()
                }
                "reject_subscription" -> Log.w(TAG, "Chat subscription rejected")
                null -> {
                    val message = json.get("message")
                    if (message != null && message.isJsonObject) {
                        decode(message.asJsonObject)?.let { item ->
                            // One main-thread post per frame: postValue would keep only the last
                            // of frames arriving close together.
                            mainHandler.post { liveData.value = item }
                        }
                    }
                }
                // "ping" and "disconnect" need no answer; the server closes after "disconnect".
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(NORMAL_CLOSURE, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            forget(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Chat socket failed: ${t.message}")
            forget(webSocket)
        }

        private fun forget(socket: WebSocket) {
            synchronized(lock) {
                if (webSocket === socket) reset()
            }
        }
    }

    /** The item for a broadcast, by its event; null when it has none. */
    private fun decode(message: JsonObject): MessageChat? {
        val event = message.string("event") ?: return null
        val timestamp = message.string("timestamp") ?: ""
        return when (event) {
            EVENT_HISTORY -> {
                val items = ArrayList<MessageReceived>()
                message.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.forEach { item ->
                    if (item.isJsonObject) items.add(messageReceived(item.asJsonObject, ChatUtils.EVENT_MESSAGE))
                }
                val total = message.get("total")?.takeIf { it.isJsonPrimitive }?.asInt ?: items.size
                HistoryChat(items, total, message.string("next_token"), event)
            }
            ChatUtils.EVENT_MESSAGE -> messageReceived(message, event)
            ChatUtils.COMMAND_ACK -> AckChat(
                message.string("client_message_id") ?: "",
                message.string("status") ?: "",
                event,
                timestamp
            )
            // "writing" and any other notice carry only their event and time.
            else -> MessageChat(event, timestamp)
        }
    }

    private fun messageReceived(json: JsonObject, defaultEvent: String): MessageReceived {
        val body = json.get("body")?.takeIf { it.isJsonObject }?.let { gson.fromJson(it, MessageBody::class.java) }
        return MessageReceived(
            json.string("server_message_id"),
            json.string("client_message_id") ?: "",
            json.string("from") ?: "",
            json.string("type") ?: "",
            body,
            json.string("status"),
            json.string("event") ?: defaultEvent,
            json.string("timestamp") ?: ""
        )
    }

    private fun JsonObject.string(key: String): String? {
        val value: JsonElement? = get(key)
        return if (value != null && value.isJsonPrimitive) value.asString else null
    }

    companion object {
        private const val TAG = "ChatSocket"
        private const val NORMAL_CLOSURE = 1000
        private const val EVENT_HISTORY = "history-page"
    }
}
