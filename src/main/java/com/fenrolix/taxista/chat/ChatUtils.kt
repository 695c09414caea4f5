/*
 * Builds the JSON text frames a chat client sends on its channel connection: each function creates
 * a Gson JsonObject, adds fields and returns its string form. The text, position and audio
 * builders share one shape: a "type", a nested "body" object, a client_message_id taken from the
 * caller's UUID, and the command "message". The other frames carry the command key plus a few
 * fields, or only a channel name. Nothing is stored between calls, so the builders can be used in
 * any order.
 */
package com.fenrolix.taxista.chat

import com.google.gson.JsonObject
import java.util.UUID

object ChatUtils {
    /**
     * Field names and command values used by the builders below. COMMAND_MESSAGE and EVENT_MESSAGE
     * hold the same text, as do COMMAND_WRITING and EVENT_WRITING.
     */
    val KEY_CHANNEL = "channel"
    val KEY_COMAND = "command"
    val COMMAND_MESSAGE = "message"
    val COMMAND_ACK = "ack"
    val COMMAND_WRITING = "writing"
    val COMMAND_ONLINE = "check-online"
    val COMMAND_HISTORY = "get-history"
    val EVENT_MESSAGE = "message"
    val EVENT_WRITING = "writing"

    /**
     * The result is {"channel":"ServiceChatChannel"}, the one frame here with no command field.
     */
    fun getIdentifier(): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty(ChatUtils.KEY_CHANNEL, "ServiceChatChannel")
        return jsonObject.toString()
    }

    fun getHistory(nextToken: String): String {
        val jsonObject = JsonObject()
        jsonObject.addProperty("limit", 100)
        // An empty nextToken leaves out next_token entirely. Any other value is sent as the
        // continuation token. The page size is always 100.
        if (nextToken != "") jsonObject.addProperty("next_token", nextToken)
        jsonObject.addProperty(ChatUtils.KEY_COMAND, COMMAND_HISTORY)
        return jsonObject.toString()
    }

    /**
     * For text "hi", the result is
     * {"type":"text","body":{"text":"hi"},"client_message_id":"<uuid>","command":"message"}. Gson
     * keeps the fields in the order they were added.
     */
    fun sendMessage(text: String, uuid: UUID): String {
        val data = JsonObject()
        data.addProperty("type", "text")
        val body = JsonObject()
        body.addProperty("text", text)
        data.add("body", body)
        data.addProperty("client_message_id", uuid.toString())
        data.addProperty(KEY_COMAND, COMMAND_MESSAGE)
        return data.toString()
    }

    /**
     * "read" is always true, so this frame can only mark the given server message as read.
     */
    fun sendAck(id : String?): String {
        val data = JsonObject()
        data.addProperty("read", true)
        data.addProperty("server_message_id", id)
        data.addProperty(KEY_COMAND, COMMAND_ACK)
        return data.toString()
    }

    /**
     * lat and lon are written as JSON strings, not numbers, because they arrive as String.
     */
    fun sendLocation(lat:String, lon:String, uuid: UUID): String {
        val data = JsonObject()
        data.addProperty("type", "position")
        val body = JsonObject()
        body.addProperty("lat", lat)
        body.addProperty("lon", lon)
        data.add("body", body)
        data.addProperty("client_message_id", uuid.toString())
        data.addProperty(KEY_COMAND, COMMAND_MESSAGE)
        return data.toString()
    }

    /**
     * duration_ms is the only numeric body field. The token is passed through unchanged.
     */
    fun sendAudio(token: String, duration: Int, uuid: UUID):String {
        val data = JsonObject()
        data.addProperty("type", "audio")
        val body = JsonObject()
        body.addProperty("token", token)
        body.addProperty("duration_ms", duration)
        data.add("body", body)
        data.addProperty("client_message_id", uuid.toString())
        data.addProperty(KEY_COMAND, COMMAND_MESSAGE)
        return data.toString()
    }

    /**
     * Both this and onLine produce command-only frames with no payload.
     */
    fun writing():String{
        val data = JsonObject()
        data.addProperty(KEY_COMAND, COMMAND_WRITING)
        return data.toString()
    }
    fun onLine(): String {
        val data = JsonObject()
        data.addProperty(KEY_COMAND, COMMAND_ONLINE)
        return data.toString()
    }
}
