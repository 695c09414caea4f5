/*
 * Chat message, either received from the server or built locally. Each of the three secondary
 * constructors builds one kind: text, position or audio. Each leaves serverMessageId and status
 * null, sets event to ChatUtils.COMMAND_MESSAGE, and fills only the matching MessageBody fields.
 * For audio, the body url is the local file's absolute path, or null when no file is given.
 */
package com.fenrolix.taxista.items

import com.fenrolix.taxista.chat.ChatUtils
import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * type holds the kind string ("text", "position" or "audio" in the constructors), which decides
 * which body fields are meaningful. file and upload default to null and false, and only the audio
 * constructor passes them on.
 */
class MessageReceived(
  @SerializedName("server_message_id")
  val serverMessageId: String?,
  @SerializedName("client_message_id")
  val clientMessageId: String,
  val from: String,
  @SerializedName("type")
  var type: String,
  var body: MessageBody?,
  var status: String?,
  event: String,
  timestamp: String,
  var file: File? = null,
  var upload: Boolean = false
) : MessageChat(
  event,
  timestamp
) {

  //Message Text
  constructor(
    clientMessageId: String,
    message: String,
    from: String,
    time: String
  ) : this(
    null,
    clientMessageId,
    from,
    "text",
    MessageBody(message, null, null, null, null),
    null,
    ChatUtils.COMMAND_MESSAGE,
    time,
  )

  //Message Position
  constructor(
    clientMessageId: String,
    lat: String?,
    lon: String?,
    from: String,
    time: String
  ) : this(
    null,
    clientMessageId,
    from,
    "position",
    MessageBody(null, lat, lon, null, null),
    null,
    ChatUtils.COMMAND_MESSAGE,
    time
  )

  //Message Audio
  constructor(
    clientMessageId: String,
    duration_ms: Int,
    from: String,
    time: String,
    file: File? = null,
    upload: Boolean = false
  ) : this(
    null,
    clientMessageId,
    from,
    "audio",
    MessageBody(null, null, null, duration_ms, file?.absolutePath),
    null,
    ChatUtils.COMMAND_MESSAGE,
    time,
    file,
    upload
  )
}
