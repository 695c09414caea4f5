package com.fenrolix.taxista.items

import com.google.gson.annotations.SerializedName

/**
 * Answer of GET /chat/audio/{id}/upload_url: where and how to upload a voice note, the token that
 * names it in the chat, and the largest file the storage accepts (bytes).
 */
class ResponseAudioChat(
  @SerializedName("upload_url")
  val uploadUrl: String?,
  @SerializedName("upload_fields")
  val uploadFields: UploadFields?,
  @SerializedName("token")
  val token: String?,
  @SerializedName("max_file_size")
  val maxFileSize: Long
)
