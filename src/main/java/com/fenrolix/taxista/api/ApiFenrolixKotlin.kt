package com.fenrolix.taxista.api

import com.fenrolix.taxista.items.service.accept.AcceptResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Calls that go to absolute URLs outside the API (chat voice notes), made through
 * ServiceFactory.getApiWithOutHeader(), so no token or app headers are sent.
 */
interface ApiFenrolixKotlin {

    /**
     * Downloads a voice note from its URL. Streamed, so the body is read from the network while it
     * is written to the file.
     */
    @Streaming
    @GET
    suspend fun downloadAudioChat(@Url url: String): Response<ResponseBody>

    /**
     * Uploads a voice note to the storage URL handed out by getUrlAudioChat, as an S3 presigned
     * POST form: the signed fields first, the file last.
     */
    @Multipart
    @POST
    fun uploadAudioChat(
        @Url url: String,
        @Part("key") key: RequestBody,
        @Part("x-amz-storage-class") storageClass: RequestBody,
        @Part("acl") acl: RequestBody,
        @Part("policy") policy: RequestBody,
        @Part("x-amz-credential") credential: RequestBody,
        @Part("x-amz-algorithm") algorithm: RequestBody,
        @Part("x-amz-date") date: RequestBody,
        @Part("x-amz-security-token") securityToken: RequestBody,
        @Part("x-amz-signature") signature: RequestBody,
        @Part file: MultipartBody.Part?
    ): Call<AcceptResponse>
}
