/*
 * Wraps the two network calls behind audio chat messages. One asks the API, by id, where a note
 * should go. The other posts the note as a multipart form to that URL with its signed fields. Each
 * method creates a MutableLiveData, enqueues the Retrofit call and returns at once; the Resource
 * comes later in the callback. HTTP failures keep their status code, and transport failures are
 * reported as 500.
 */
package com.fenrolix.taxista.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.fenrolix.taxista.api.ErrorUtils
import com.fenrolix.taxista.api.ServiceFactory
import com.fenrolix.taxista.items.Resource
import com.fenrolix.taxista.items.ResponseAudioChat
import com.fenrolix.taxista.items.UploadFields
import com.fenrolix.taxista.items.service.accept.AcceptResponse

import io.sentry.Sentry

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChatRepository {
    fun getUrlAudioChat(id: String) : LiveData<Resource<ResponseAudioChat>> {
        val data = MutableLiveData<Resource<ResponseAudioChat>>()
        // If the service gives a null call, nothing is enqueued and the LiveData never gets a
        // value.
        val call = ServiceFactory.getInstance().apiService.getUrlAudioChat(id)
        call?.enqueue(object : Callback<ResponseAudioChat> {

            override fun onResponse(call: Call<ResponseAudioChat>, response: Response<ResponseAudioChat>) {
                if (response.isSuccessful && response.body() != null) {
                    // Setting value directly relies on Retrofit's Android callbacks running on the
                    // main thread.
                    data.value = Resource.success(response.body()!!)
                } else {
                    val message = ErrorUtils.validateError(response, "error")
                    data.value = Resource.error(Resource.Error(message, response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseAudioChat>, t: Throwable) {
                // No HTTP response exists here, so 500 stands in; a null t.message becomes the
                // text "null".
                data.value = Resource.error(Resource.Error(t.message.toString(), 500))
            }

        })
        return data
    }
    /**
     * Each signed field is sent as its own text/plain part next to the file part, which may be
     * null and is passed on as is.
     */
    fun uploadAudioChat (url: String, file: MultipartBody.Part?, fields : UploadFields): LiveData<Resource<AcceptResponse>> {

        val key = RequestBody.create(MediaType.parse("text/plain"), fields.key)

        val storageClass: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.storageClass)

        val acl: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.acl)

        val policy: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.policy)

        val credential: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.credential)

        val algorithm: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.algorithm)

        val date: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.date)

        val securityToken: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.securityToken)

        val signature: RequestBody = RequestBody.create(
            MediaType.parse("text/plain"), fields.signature)
        val data = MutableLiveData<Resource<AcceptResponse>>()

        ServiceFactory.getInstance().apiWithOutHeader.uploadAudioChat(url, key, storageClass, acl, policy, credential, algorithm, date, securityToken, signature, file).enqueue(object :Callback<AcceptResponse> {
            override fun onResponse(call: Call<AcceptResponse>, response: Response<AcceptResponse>) {
                if (response.isSuccessful) {
                    // The response body is ignored; a fixed AcceptResponse("success") marks the
                    // upload as done.
                    data.value = Resource.success(AcceptResponse("success"))
                } else {
                    // The raw error body goes to Sentry, while the caller gets a fixed message
                    // with the HTTP status.
                    Sentry.captureException(Throwable(response.errorBody()?.string()))
                    data.value = Resource.error(Resource.Error("Error al enviar audio", response.code()))
                }
            }

            override fun onFailure(call: Call<AcceptResponse>, t: Throwable) {
                data.value = Resource.error(Resource.Error(t.message.toString(), 500))
            }

        })
        return data
    }
}
