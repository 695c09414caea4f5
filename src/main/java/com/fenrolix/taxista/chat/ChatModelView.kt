/*
 * A ViewModel that drives one Service's chat over a ChatSocket and moves chat audio to and from
 * the server. connectChat opens the socket from the service's chat URL and returns its messages;
 * on the way it stores the paging token for loadMore and acknowledges unread customer messages.
 * The send methods pass text, typing, online and location events straight to the socket. Uploading
 * audio runs in order: ask the repository for an upload URL, check the file size, send the
 * multipart file, then announce the audio on the socket. Both upload steps observe with the
 * activity from setContext as lifecycle owner, so it and service must be set first; downloads run
 * in a scope that onCleared cancels.
 */
package com.fenrolix.taxista.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenrolix.taxista.ApplicationClass
import com.fenrolix.taxista.R
import com.fenrolix.taxista.api.ChatSocket
import com.fenrolix.taxista.api.ErrorUtils
import com.fenrolix.taxista.api.ProgressRequestBody
import com.fenrolix.taxista.api.ServiceFactory
import com.fenrolix.taxista.items.HistoryChat
import com.fenrolix.taxista.items.MessageChat
import com.fenrolix.taxista.items.MessageReceived
import com.fenrolix.taxista.items.Resource
import com.fenrolix.taxista.items.ResponseAudioChat
import com.fenrolix.taxista.items.Service
import com.fenrolix.taxista.items.service.model.PutServiceResponse
import java.io.File
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.ResponseBody

class ChatModelView : ViewModel(), ProgressRequestBody.UploadCallBacks {
    private var activity: ChatListActivity? = null

    var service: Service? = null
    private val chatSocket = ChatSocket()
    /**
     * Stays "0" until a history page arrives, then takes that page's token; once a page carries a
     * null token, loadMore sends nothing.
     */
    var nextToken: String? = "0"

    var newReplyFast: MutableLiveData<String> = MutableLiveData()

    /*----------- repositories------------*/
    var repositoryChat = ChatRepository()

    /**
     * Every download launched in scope is a child of this job, so cancelling it ends them all on
     * the Default dispatcher.
     */
    private val parentJob = Job()
    private val coroutineContext: CoroutineContext
        get() = parentJob + Dispatchers.Default
    private val scope = CoroutineScope(coroutineContext)

    override fun onCleared() {
        // Downloads still running stop with the screen.
        parentJob.cancel()
    }

    fun setContext(activity: ChatListActivity) {
        this.activity = activity
    }

    /**
     * Only a non-empty chat URL opens the socket. Each call builds a new mapped LiveData that
     * passes every item through unchanged; the mapping is used only for its side effects.
     */
    fun connectChat(): LiveData<MessageChat> {
        service?.chat?.url?.let {
            if (it.isNotEmpty()) chatSocket.connectWebSocket(it)
        }

        return Transformations.map(chatSocket.chatLiveData) { item ->
            item?.let {
                if (item.event == "history-page") {
                    // The cast rests on the "history-page" event always arriving as a HistoryChat.
                    val historyChat = item as HistoryChat
                    nextToken = historyChat.nextToken
                    if (historyChat.items.size > 0) {
                        historyChat.items.forEach { messageReceived ->
                            if (messageReceived.from == "customer" && messageReceived.status != "read"){
                                val serverMessageId = messageReceived.serverMessageId
                                if (serverMessageId != null) {
                                    chatSocket.sendAck(serverMessageId)
                                }
                            }
                        }
                    }
                }
            }
            item
        }
    }

    fun loadMore() {
        nextToken?.let {
            chatSocket.getHistory(it)
        }
    }

    fun sendNewMessage(text: String, uuid: UUID) {
        chatSocket.sendMessage(text, uuid)
    }

    fun sendWriting() {
        chatSocket.sendWritingEvent()
    }

    fun sendOnline() {
        chatSocket.senOnlineEvent()
    }

    fun callTaxiUsingIVR(): LiveData<Resource<PutServiceResponse>> {
        val repository = ServiceRepository()
        // Throws if service or its id is null.
        return repository.callPassengerUsingIVR(service?.id!!)
    }

    fun close() {
        chatSocket.close()
    }

    fun senNewLocation(lat: Double?, lng: Double?, uuid: UUID) {
        // Sends nothing unless both coordinates are present; each is sent as its toString text, so
        // -12.05 goes out as "-12.05".
        if (lat != null && lng != null){
            chatSocket.sendLocation(lat.toString(), lng.toString(), uuid)
        }
    }

    override fun onProgressUploadFile(fileIndex: Int, percentage: Int) {
    }

    /**
     * The -1 default applies only when a caller leaves out the duration.
     */
    private fun sendNewAudio(token : String, duration_ms: Int = -1, clientMessageId: UUID){
        chatSocket.sendAudio(token, duration_ms, clientMessageId)
    }


    //--------------------------------
    // Uploading file audio chat
    // -------------------------------
    fun getUrlAudioChat(holder: AudioViewHolder, success: (Boolean, String) -> Unit){
        val url = repositoryChat.getUrlAudioChat(service?.id!!)
        // The row's file and message are taken now: when the answer comes the holder may show
        // another row.
        val file = holder.file
        val message = holder.message
        url.observe(activity!!, Observer {
            if (it.status == Resource.Status.SUCCESS && it.data != null) {
                // The server limit is compared with the file length in bytes; with a limit of
                // 1000000 and a 1200000-byte file, audio_too_big is reported and nothing is
                // uploaded.
                if (it.data.maxFileSize < file!!.length()){
                    val error =  ApplicationClass.getInstance().getString(R.string.audio_too_big)
                    success(false, error)
                }else{
                    uploadAudioChat(message, it.data, file, this, success)
                }
            } else {
                // toString on a null message passes the text "null" to the callback.
                val error = it.error?.message.toString()
                success(false, error)
            }
        })
    }

    private fun uploadAudioChat(message: MessageReceived?, uploadInfo: ResponseAudioChat, audio: File?, listener: ProgressRequestBody.UploadCallBacks, result: (Boolean, String) -> Unit) {
        // With no audio file the part is null; otherwise the file goes in the form field "file"
        // under its own name.
        val filePart = audio?.let {
            // Upload progress is reported to the listener, here this ViewModel, with file index 0.
            val body = ProgressRequestBody(
                0, MediaType.parse("audio/*"),
                it, listener
            )
            MultipartBody.Part.createFormData("file", it.name, body)
        }

        // The server's uploadFields are sent together with the file part.
        val upload = repositoryChat.uploadAudioChat(uploadInfo.uploadUrl!!, filePart, uploadInfo.uploadFields!!)
        upload.observe(activity!!, Observer {
            if (it.status == Resource.Status.SUCCESS){
                // The audio message is sent over the socket only after the upload succeeds. It
                // uses the server token, the row's duration and the row's client message id.
                sendNewAudio(uploadInfo.token!!, message?.body?.duration_ms!!, UUID.fromString(message.clientMessageId))

                result(true, "")
            }else{
                val error = ApplicationClass.getInstance().getString(R.string.failed_send_audio)
                result(false, error)
            }
        })
    }

    //--------------------------------
    // Downloading file audio chat
    // -------------------------------
    fun downloadFileAudio(url: String, file: File?, success: (Boolean, String) -> Unit){
        // The callback runs on the Default dispatcher thread of this coroutine, not on the main
        // thread.
        scope.launch {
            val response = try {
                ServiceFactory.getInstance().apiWithOutHeader.downloadAudioChat(url)
            } catch (e: Exception) {
                success(false, ApplicationClass.getInstance().getString(R.string.failed_try_again))
                return@launch
            }
            if (response.isSuccessful) {
                response.body()?.let { body ->
                    downloadToFileWithProgress(body, file)
                        .collect { download ->
                            when (download) {
                                is Download.Progress -> {

                                }
                                is Download.Finished -> {
                                    success(true, "")
                                }
                                is Download.Error -> {
                                    success(false, download.error)
                                }
                            }
                        }
                }
            }else{
                val errorDefault = ApplicationClass.getInstance().getString(R.string.failed_try_again)
                // The error text comes from ErrorUtils with failed_try_again as the default.
                success(false, ErrorUtils.validateError(response, errorDefault))
            }
        }
    }


    /**
     * Progress(0.0) is always emitted first, even when the file is null. flowOn moves the reading
     * and writing to the IO dispatcher while collection stays with the caller.
     * distinctUntilChanged drops repeated equal events: reads of 100 bytes give 100 / 1024 = 0, so
     * Progress(0.0) is dropped until a full kilobyte is copied.
     */
    internal fun downloadToFileWithProgress(body: ResponseBody, file: File?): Flow<Download> = flow {
            emit(Download.Progress(percent = 0.0))

            if (file == null) {
                emit(Download.Error("Error al crear archivo, contacte con el administrador"))
                return@flow
            }

            try {
                // transfer bytes
                body.byteStream().use { inputStream ->
                    file.outputStream().use { outputStream ->
                        val buffer = ByteArray(4 * 1024) // or other buffer size
                        var readBytes = inputStream.read(buffer)
                        // A Long keeps the count right for files larger than Int.MAX_VALUE bytes.
                        var copiedBytes = 0L

                        // The loop runs until read returns -1 at the end of the stream.
                        while (readBytes != -1) {
                            outputStream.write(buffer, 0, readBytes)
                            copiedBytes += readBytes
                            // progress is reported in downloaded kilobytes
                            emit(Download.Progress(percent = (copiedBytes / 1024).toDouble()))
                            readBytes = inputStream.read(buffer)
                        }
                        outputStream.flush()
                    }
                }
                // Only a complete copy is Finished; a failed one ends with its Error.
                emit(Download.Finished(file = file))
            } catch (e: Throwable) {
                println("entro ${e.message}")
                emit(Download.Error("Error al descargar archivo, intente nuevamente"))
                // The partly written file is deleted after the Error is emitted, so a failed
                // download leaves no file behind.
                file.delete()
            }
    }.flowOn(Dispatchers.IO).distinctUntilChanged()

    /**
     * Because the class is sealed, the when in downloadFileAudio covers every case without an else
     * branch.
     */
    sealed class Download {
        data class Progress(val percent: Double) : Download()
        data class Finished(val file: File) : Download()
        data class Error(val error: String) : Download()
    }
}
